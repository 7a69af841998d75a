package org.evriren.ai.common.channel;

/**
 * Body of a {@code resource.upload} request frame. Carries the whole file inline.
 *
 * @param name      file name, including extension
 * @param mediaType media type of the file
 * @param data      encoded file content
 */
public record ResourceUploadRequest(String name, String mediaType, String data) {

    @Override
    public String toString() {
        // Only the length of data is printed, so a large inline file shows up in logs as a
        // character count.
        return "ResourceUploadRequest[name=" + name + ", mediaType=" + mediaType
                + ", data=" + (data != null ? data.length() : 0) + " chars]";
    }

}
