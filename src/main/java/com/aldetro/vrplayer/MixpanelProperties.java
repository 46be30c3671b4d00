/*
 * Holds the analytics token and the switch that turns analytics events on.
 */
package com.aldetro.vrplayer;

public class MixpanelProperties {

  public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

  public static final boolean ENABLE_MIXPANEL_EVENTS = true;
}
