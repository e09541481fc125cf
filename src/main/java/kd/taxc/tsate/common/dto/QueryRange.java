/*
 * Immutable pair of the entry name and the level that bound an attachment query for the selected
 * rows.
 */
package kd.taxc.tsate.common.dto;

/**
 * 批量下载附件的查询范围：所选行所在的分录（单据头时为空）与层级
 */
public class QueryRange {

    private final String entryName;
    private final LocationLevel locationLevel;

    public QueryRange(String entryName, LocationLevel locationLevel) {
        this.entryName = entryName;
        this.locationLevel = locationLevel;
    }

    public String getEntryName() {
        return entryName;
    }

    public LocationLevel getLocationLevel() {
        return locationLevel;
    }
}
