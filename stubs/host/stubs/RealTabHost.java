// Host configuration for Robolectric, the Android host here: its own TabHost and TabSpec shadows
// replace addTab and setIndicator and leave the TabWidget without tab views. These empty shadows,
// named in robolectric.properties, take their place so that TabHost's real code runs.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
