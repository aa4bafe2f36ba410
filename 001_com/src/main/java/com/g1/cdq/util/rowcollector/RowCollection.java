package com.g1.cdq.util.rowcollector;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Collects rows and gives them back in the order they were added, as often as they are iterated.
 * The first rows, up to the in-memory row limit, are held in memory; the rest are written to a
 * temporary file and read back, as new DataMaps from the factory, while iterating. Closing the
 * collection drops its rows and deletes the file. Row values must be serializable once the limit
 * is passed.
 */
public class RowCollection extends AbstractCollection<DataMap> implements Closeable {

    /**
     * The limit is counted in rows, whatever their size.
     */
    private static final int DEFAULT_IN_MEMORY_ROW_LIMIT = 5000;

    private final DataMapFactory dataMapFactory;

    private final int inMemoryRowLimit;

    private final List<DataMap> rows = new ArrayList<>();

    private final List<Closeable> openReaders = new ArrayList<>();

    private File file;

    private ObjectOutputStream writer;

    private int rowsInFile = 0;

    private boolean closed = false;

    public RowCollection(DataMapFactory dataMapFactory) {
        this(dataMapFactory, DEFAULT_IN_MEMORY_ROW_LIMIT);
    }

    public RowCollection(DataMapFactory dataMapFactory, int inMemoryRowLimit) {
        this.dataMapFactory = dataMapFactory;
        this.inMemoryRowLimit = inMemoryRowLimit;
    }

    @Override
    public boolean add(DataMap row) {
        if (closed) {
            throw new IllegalStateException("Row collection is closed");
        }
        // A limit of zero or less sends every row to the file.
        if (rows.size() < inMemoryRowLimit) {
            return rows.add(row);
        }
        try {
            if (writer == null) {
                // The file is made for the first row past the limit, and later rows are appended
                // to it.
                file = File.createTempFile("rowcollection", ".tmp");
                writer = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            }
            // Written as a plain LinkedHashMap, which keeps field order; next() turns it back into
            // a DataMap through the factory.
            writer.writeObject(new LinkedHashMap<String, Object>(row));
            // Forget the rows written so far, so the stream does not hold on to every row.
            writer.reset();
            rowsInFile++;
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write row to " + file, e);
        }
    }

    @Override
    public int size() {
        return rows.size() + rowsInFile;
    }

    /**
     * Iterates the rows added before this call: the rows in memory, then those in the file.
     */
    @Override
    public Iterator<DataMap> iterator() {
        if (closed) {
            throw new IllegalStateException("Row collection is closed");
        }
        final Iterator<DataMap> memoryRows = rows.iterator();
        // The count is taken now, so this iterator never reads rows written after this call.
        final int fileRowCount = rowsInFile;
        if (fileRowCount > 0) {
            try {
                // Buffered rows are flushed so that a reader opened on the file can see them.
                writer.flush();
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to write rows to " + file, e);
            }
        }
        return new Iterator<DataMap>() {
            private ObjectInputStream reader;
            private int rowsRead = 0;

            @Override
            public boolean hasNext() {
                return memoryRows.hasNext() || rowsRead < fileRowCount;
            }

            @Override
            public DataMap next() {
                if (memoryRows.hasNext()) {
                    return memoryRows.next();
                }
                if (rowsRead >= fileRowCount) {
                    throw new NoSuchElementException();
                }
                try {
                    if (reader == null) {
                        // Each iterator opens its own reader, so several can read at once.
                        // openReaders lets close() shut readers that were not read to the end.
                        reader = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
                        openReaders.add(reader);
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> fields = (Map<String, Object>) reader.readObject();
                    rowsRead++;
                    // The reader is closed as soon as the last counted row has been read.
                    if (rowsRead == fileRowCount) {
                        openReaders.remove(reader);
                        reader.close();
                    }
                    return dataMapFactory.create(fields);
                } catch (IOException e) {
                    throw new UncheckedIOException("Unable to read rows from " + file, e);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Unable to read rows from " + file, e);
                }
            }
        };
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Marked closed first, so add and iterator refuse work from here on. size() becomes 0 once
        // rowsInFile is reset.
        closed = true;
        rows.clear();
        for (Closeable reader : openReaders) {
            closeQuietly(reader);
        }
        openReaders.clear();
        if (writer != null) {
            closeQuietly(writer);
            writer = null;
        }
        rowsInFile = 0;
        // A file that cannot be deleted now is left to deleteOnExit.
        if (file != null && !file.delete() && file.exists()) {
            file.deleteOnExit();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
            // Nothing more can be done for a stream that is being dropped.
        }
    }
}
