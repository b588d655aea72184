/*
 * Five page constants, from the node list to firmware update.
 */
package com.ralronor.s49ui;

public enum PageEnum {S49List, S49Single, S49Graph, AdvancedAccess, FirmwareUpdate}
