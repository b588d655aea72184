/*
 * Three filter choices for the node list: all, alerts, errors.
 */
package com.ralronor.s49ui;

public enum NodeListFilterOptions {All, Alerts, Errors}
