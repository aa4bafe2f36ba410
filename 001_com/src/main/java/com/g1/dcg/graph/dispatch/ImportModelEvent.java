/*
 * Describes importing a model whose files sit under a directory on the originating server. The
 * static factory walks that tree and records each file as a slash-separated path relative to it.
 * Receivers get the address of the model's files from getSourceUrl. Custom serialization writes
 * only the resource list; the inherited fields travel through the base class's default
 * serialization.
 */
package com.g1.dcg.graph.dispatch;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ImportModelEvent extends ModelEvent {

    /**
     * Relative file paths such as "x" or "d/y", in the order the directory listings returned them.
     */
    public String[] resources;

    public ImportModelEvent() {
    }

    private ImportModelEvent(String modelName, String protocol, String sourceIp, String sourcePort, String[] resources) {
        this.modelName = modelName;
        this.protocol = protocol;
        this.originatingIp = sourceIp;
        this.originatingPort = sourcePort;
        // The array is copied, so later changes to the caller's array do not reach this event.
        this.resources = new String[resources.length];
        System.arraycopy(resources, 0, this.resources, 0, resources.length);
    }

    public static ImportModelEvent newImportModelEvent(File graphPath, String modelName, String protocol, String serverIp, String spectrumHttpPort) {
        List<String> resources = new ArrayList<>();
        File[] files = graphPath.listFiles();
        addFilesToList(resources, files, "");
        String[] resourceArray = new String[resources.size()];
        resourceArray = resources.toArray(resourceArray);

        return new ImportModelEvent(modelName, protocol, serverIp, spectrumHttpPort, resourceArray);
    }

    /**
     * Works depth-first. For a root holding file x and folder d with file y, it adds "x" and
     * "d/y": each directory adds its name and a slash to the prefix, and directories themselves
     * are never listed.
     */
    private static void addFilesToList(List<String> resources, File[] files, String baseName) {
        for (File file : files) {
            if (file.isDirectory()) {
                addFilesToList(resources, file.listFiles(), baseName + file.getName() + '/');
            } else {
                resources.add(baseName + file.getName());
            }
        }
    }

    public String getSourceUrl() {
        String encodedModelName;
        try {
            encodedModelName = URLEncoder.encode(modelName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // For model "my model" this ends in .../streams/modelFile/my+model, because URLEncoder
        // turns spaces into plus signs.
        return getStreamsPath() + "modelFile/" + encodedModelName;
    }

    private void readObject(ObjectInputStream inputStream) throws IOException {
        int resourceCount = inputStream.readInt();
        String[] resources = new String[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            resources[i] = inputStream.readUTF();
        }

        this.resources = resources;
    }

    /**
     * Writes an int count and then that many UTF strings; readObject must read them back in the
     * same order.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeInt(resources.length);
        for (String resource : resources) {
            outputStream.writeUTF(resource);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // resources is left out, so two imports of one model from one origin are equal whatever
        // their files, which matches the inherited hashCode.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "ImportModelEvent{" + getSourceUrl() + '}';
    }
}
