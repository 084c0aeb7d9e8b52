package com.melvarel.sdk;

/**
 * The framework that hosts the SDK.
 */
public enum SMFrameworkType {
    /**
     * none is the only value; renaming it breaks apps that pass it.
     */
    none
}
