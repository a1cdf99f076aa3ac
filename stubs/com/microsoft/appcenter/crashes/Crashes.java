// Stand-in for App Center Crashes (an outside service): only named when AppCenter starts.
package com.microsoft.appcenter.crashes;

public final class Crashes {
}
