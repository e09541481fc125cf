/*
 * Immutable description of where an attachment field sits: its key, the main entity, and
 * optionally the entry and sub-entry that hold it. The only derived value is the level, which
 * comes from the deepest key present.
 */
package kd.taxc.tsate.common.dto;

/**
 * 附件字段与其所在实体的关系：单据头字段的分录、子分录为空。
 */
public class AttachmentEntityRelation {

    private final String attKey;
    private final String mainEntityKey;
    private final String entryEntityKey;
    private final String entryEntityName;
    private final String subEntryEntityKey;
    private final String subEntryEntityName;

    public AttachmentEntityRelation(String attKey, String mainEntityKey, String entryEntityKey, String entryEntityName,
            String subEntryEntityKey, String subEntryEntityName) {
        this.attKey = attKey;
        this.mainEntityKey = mainEntityKey;
        this.entryEntityKey = entryEntityKey;
        this.entryEntityName = entryEntityName;
        this.subEntryEntityKey = subEntryEntityKey;
        this.subEntryEntityName = subEntryEntityName;
    }

    public String getAttKey() {
        return attKey;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public String getSubEntryEntityKey() {
        return subEntryEntityKey;
    }

    /** 有子分录时为子分录层，否则有分录时为分录层，否则为单据头 */
    public LocationLevel getAttLocationLevel() {
        // A sub-entry key gives SUBENTRY even when the entry key is null. For example, a null
        // entry key with sub-entry "x" gives SUBENTRY, and both keys null give HEAD.
        if (subEntryEntityKey != null) {
            return LocationLevel.SUBENTRY;
        }
        return entryEntityKey != null ? LocationLevel.ENTRY : LocationLevel.HEAD;
    }
}
