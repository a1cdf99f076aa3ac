// Stand-in for App Center Analytics (an outside service): only named when AppCenter starts.
package com.microsoft.appcenter.analytics;

public final class Analytics {
}
