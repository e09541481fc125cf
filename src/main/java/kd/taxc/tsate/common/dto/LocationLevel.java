/*
 * Levels at which an attachment field can sit, from head down to sub-entry.
 */
package kd.taxc.tsate.common.dto;

/**
 * 附件所在层级：单据头、分录、子分录
 */
public enum LocationLevel {
    HEAD, ENTRY, SUBENTRY
}
