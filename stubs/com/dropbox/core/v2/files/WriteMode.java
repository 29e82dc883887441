// Stand-in for the Dropbox SDK's WriteMode.
package com.dropbox.core.v2.files;

public enum WriteMode {
    ADD, OVERWRITE
}
