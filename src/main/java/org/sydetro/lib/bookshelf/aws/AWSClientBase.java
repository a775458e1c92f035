/*
 * Reads AWS access and secret key values from the configuration handler's AWS_CREDENTIALS property
 * set, under either a default property name or one the caller supplies.
 */
package org.sydetro.lib.bookshelf.aws;

import org.sydetro.lib.util.aws.db.LBConfigurationHandler;

public class AWSClientBase {

    /**
     * Default property names used by the no-argument getters.
     */
    private static final String AWS_ACCESS_KEY_DEFAULT = "accessKey";
    private static final String AWS_SECRET_KEY_DEFAULT = "secretKey";

    public static String getAccessKey () {
        return AWSClientBase.getAccessKey(AWS_ACCESS_KEY_DEFAULT);
    }

    /**
     * Each call goes through the handler's shared instance, and nothing is cached here.
     */
    public static String getAccessKey(String key) {
        return LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CREDENTIALS, key);
    }

    public static String getSecretKey () {
        return AWSClientBase.getSecretKey(AWS_SECRET_KEY_DEFAULT);
    }

    public void init() {
    }

    public static String getSecretKey(String key) {
        return LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CREDENTIALS, key);
    }
}
