/* Stand-in for the Audience Network SDK, which no registry serves: an ad. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
