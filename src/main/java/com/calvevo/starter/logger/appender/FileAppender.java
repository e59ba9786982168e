/*
 * Writes log lines to one file and rotates older copies when opened. open renames an existing file
 * into numbered backups and then creates a fresh stream. append writes each message under an
 * exclusive file lock. After close releases the stream, append does nothing.
 */
package com.calvevo.starter.logger.appender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileAppender implements IAppender {

    private File file;
    private String lineSeparator = System.getProperty("line.separator");
    private String charset = "utf-8";
    private FileOutputStream outStream;
    private final int maxScroll;

    public FileAppender(File file, int maxScroll) {
        this.file = file;
        this.maxScroll = maxScroll;
        // Falls back to CRLF when the line.separator property is missing or empty.
        if (lineSeparator == null || lineSeparator.isEmpty()) {
            lineSeparator = "\r\n";
        }
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public void open() throws Exception {
        if (file.exists()) {
            renameLogFile(new File(file.getAbsolutePath()), 0);
        }

        if (outStream == null) {
            // Opened without append, so any content still at this path is discarded.
            outStream = new FileOutputStream(file, false);
        }
    }

    /**
     * Shifts backups up by one, deepest first. With maxScroll 3 and log, log.1 and log.2 present,
     * log.2 becomes log.3, then log.1 becomes log.2, then log becomes log.1. An existing log.3
     * would be deleted before log.2 takes its name.
     */
    private void renameLogFile(File currentFile, int currentIndex) {
        try {
            int index = currentIndex + 1;
            String fileName = file.getName() + "." + index;
            File newFile = new File(file.getParentFile(), fileName);
            if (newFile.exists()) {
                if (index == maxScroll) {
                    // 删除最后一个文件
                    newFile.delete();
                } else {
                    renameLogFile(newFile, index);
                }
            }
            // 重命名文件
            currentFile.renameTo(newFile);
        } catch (Exception e) {
            System.err.println("CalveVo agent log rename failed, reason: " + e.getMessage());
        }
    }

    @Override
    public void append(String msg) {
        // open() must run before this. After close() the stream is null and the message is dropped.
        if (outStream == null) {
            return;
        }
        FileChannel fc = outStream.getChannel();
        if (fc == null) {
            return;
        }

        FileLock fileLock = null;
        try {
            // Blocks until the exclusive lock is held, so processes writing the same file do not
            // interleave lines.
            fileLock = fc.lock();

            long position = fc.position();
            long size = fc.size();
            // Another writer may have extended the file, so the position moves to its end before
            // writing.
            if (size != position) {
                fc.position(size);
            }
            fc.write(ByteBuffer.wrap(msg.getBytes(charset)));
            fc.write(ByteBuffer.wrap(lineSeparator.getBytes()));
            // Forces data and metadata to disk on every message.
            fc.force(true);
        } catch (Exception e) {
            System.err.println("CalveVo agent log appender failed, reason: " + e.getMessage());
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void close() {
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }
    }
}
