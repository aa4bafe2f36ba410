/*
 * Stand-in for the host platform's file-server wildcard filter: accepts the files whose names match
 * a pattern where ? stands for one character and * for any run of characters.
 */
package com.pb.spectrum.api.fileserver;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class WildcardFileFilter implements FileFilter {

    private final String wildcard;

    public WildcardFileFilter(String wildcard) {
        this.wildcard = wildcard;
    }

    @Override
    public boolean accept(File file) {
        return FilenameUtils.wildcardMatch(file.getName(), wildcard, IOCase.SENSITIVE);
    }
}
