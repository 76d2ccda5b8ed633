// Stand-in for Google Play services' common.api Result, used because no registry serves Play services.
package com.google.android.gms.common.api;

/**
 * The result of an API call; its status says whether the call worked.
 */
public interface Result {
    Status getStatus();
}
