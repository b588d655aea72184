/*
 * Ten status constants; their ordinal() values follow the listed order.
 */
package com.ralronor.s49ui;

public enum NodeStatusEnum {ok, standby, comms, inrange, hta, lta, heathcheckerror, sla, ping, fatal};
