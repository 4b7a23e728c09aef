// Stand-in for the uni-app host's component data (attributes and styles), which the plug-in only passes on.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
