/*
 * Declares one back-press callback whose boolean result reports its outcome.
 */
package com.bramezo.portal.Util;

public interface IOnBackPressed {

    boolean onBackPressed();

}
