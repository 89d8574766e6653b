// Stand-in for the Facebook Audience Network SDK, which is not served here: plain ads that always load.
package com.facebook.ads;

public interface Ad {
}
