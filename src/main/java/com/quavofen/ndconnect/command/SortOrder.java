/*
 * Sort direction for recording lists; VideoRecordingCommands sends ASC as "asc" and DESC as
 * "desc".
 */
package com.quavofen.ndconnect.command;

public enum SortOrder {
    ASC,
    DESC
}
