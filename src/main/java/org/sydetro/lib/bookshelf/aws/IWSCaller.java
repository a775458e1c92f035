/*
 * Callback contract that reports success, or failure with an integer response code.
 */
package org.sydetro.lib.bookshelf.aws;

public interface IWSCaller {
    void onWSSuccess();
    void onWSFailure(int responseCode);
}
