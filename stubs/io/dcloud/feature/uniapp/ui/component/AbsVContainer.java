// Stand-in for the uni-app host's container component, which the plug-in only passes on as its parent.
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}
