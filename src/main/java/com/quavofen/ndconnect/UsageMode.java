/*
 * Two usage states, normal and search, each a plain constant with no data.
 */
package com.quavofen.ndconnect;

public enum UsageMode
{
    NORMAL_USAGE,
    SEARCH_USAGE
}
