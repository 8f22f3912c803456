/*
 * Writes log lines to a UTC-timestamped text file under the jrcore/data folder chosen by
 * DefaultLoggingFolder. Construction builds the comment header in FileHeader, creates the file and
 * writes that header. After that, onHeader and onNewLineReceived append lines, and each write is
 * flushed immediately. Writer access in createHeader, saveLine and saveHeader is serialized on
 * mFileObj, and stopLogging closes the stream.
 */
package cat.rokubun.core.logger.writers;

import android.content.Context;
import android.util.Log;

import cat.rokubun.core.logger.listeners.LineListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ROKDataWriter extends FileHeader implements LineListener {

    /**
     * Logging label
     */
    private static final String TAG = "FileLogger";

    private static final String ERROR_WRITING_FILE = "Problem writing to file.";

    private final static String COMMENT_START = "# ";
    private final static char RECORD_DELIMITER = ',';
    private static final String VERSION_TAG = "Version: ";
    private static final String DATA_FOLDER = "data";
    /**
     * Prefix of the name of the file to be written
     */
    private String filePrefix = "log";
    /**
     * The file currently being written
     */
    private File mFile;
    /**
     * Object for intrinsic lock
     */
    private final Object mFileObj = new Object();
    /**
     * A File based stream for writing characters to a file
     */
    private BufferedWriter mFileWriter;

    /**
     * Guards createHeader so that a file is opened only when the flag is false.
     */
    private boolean isLogging;

    public ROKDataWriter(Context context) {
        super(context);
        createFile(context);
        isLogging = false;
    }

    /**
     * setFilePrefix has to run before createFile, since the filename is built from filePrefix when
     * the file is created.
     */
    public ROKDataWriter(Context context, String filename) {
        super(context);
        setFilePrefix(filename);
        createFile(context);
        isLogging = false;
    }

    private void createFile(Context context) {
        // Resolves to Documents/jrcore/data when external storage is mounted, otherwise to the
        // same relative path under the app files directory.
        File baseDirectory = DefaultLoggingFolder.getInternalFolder(context, DefaultLoggingFolder.getDefaultFolderName() + "/" + DATA_FOLDER);
        mFile = new File(baseDirectory, getFilenameUTC());
        createHeader(mFile);
    }

    /**
     * Generates a filename based on UTC time. The format is...
     * prefix_yyyy_MM_dd_HH_mm_ss.txt
     *
     * @return A java.lang.String filename.
     */
    private String getFilenameUTC() {
        // For example log_2024_03_05_14_07_09.txt. UTC keeps names sortable across time zones.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s_%s.txt", filePrefix, formatter.format(new Date()));
    }

    /**
     * Opens a fresh writer, writes the prebuilt header, and only then swaps it in for any previous
     * writer. If opening or writing fails, the method returns and mFileWriter keeps its old value.
     * On first use that value is null, so saveLine and saveHeader then skip every line. FileWriter
     * without append truncates any existing file of that name.
     */
    private void createHeader(File outputFile) {
        if (!isLogging) {
            isLogging = true;
            synchronized (mFileObj) {
                mFile = outputFile;
                String currentFilePath = mFile.getAbsolutePath();

                BufferedWriter currentFileWriter;

                try {
                    currentFileWriter = new BufferedWriter(new FileWriter(mFile));
                } catch (IOException e) {
                    logException("Could not open file: " + currentFilePath, e);
                    return;
                }

                try {
                    currentFileWriter.write(String.valueOf(fileHeader));
                    currentFileWriter.flush();
                } catch (IOException e) {
                    logException("Count not initialize file: " + currentFilePath, e);
                    try {
                        currentFileWriter.close();
                    } catch (IOException closeException) {
                        logException("Unable to close all file streams.", closeException);
                    }
                    return;
                }

                // The old writer is closed only after the new one has its header. A failure
                // earlier in this method therefore leaves the earlier stream in place.
                if (mFileWriter != null) {
                    try {
                        mFileWriter.close();
                    } catch (IOException e) {
                        logException("Unable to close all file streams.", e);
                        return;
                    }
                }

                mFileWriter = currentFileWriter;
            }
        }
    }

    /**
     * Closes output file
     */
    public void stopLogging() {
        // After close, later writes in saveLine or saveHeader throw IOException, which is logged
        // rather than propagated.
        isLogging = false;
        try {
            mFileWriter.flush();
            mFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void saveLine(String line) {
        if (line != null) {
            synchronized (mFileObj) {
                if (mFileWriter != null) {
                    try {
                        mFileWriter.write(line);
                        mFileWriter.newLine();
                        // Flushing after every line keeps the file complete up to the last written
                        // line if the process stops, at the cost of one disk write per line.
                        mFileWriter.flush();
                    } catch (IOException e) {
                        logException(ERROR_WRITING_FILE, e);
                    }
                }
            }

        }
    }

    /**
     * Wraps a header between comment prefixes. For example, "Wifi,ElapsedRealtimeMillis,..."
     * becomes "# Wifi,ElapsedRealtimeMillis,..." followed by a lone "# " line, so parsers that
     * skip lines starting with "#" ignore it.
     */
    private void saveHeader(String line) {
        if (line != null) {
            synchronized (mFileObj) {
                if (mFileWriter != null) {
                    try {
                        mFileWriter.write(COMMENT_START);
                        mFileWriter.write(line);
                        mFileWriter.newLine();
                        mFileWriter.write(COMMENT_START);
                        mFileWriter.newLine();
                        mFileWriter.flush();
                    } catch (IOException e) {
                        logException(ERROR_WRITING_FILE, e);
                    }
                }
            }

        }
    }

    /**
     * Sets the file name prefix of the file to be written.
     *
     * @param prefix The file prefix for the file to be written
     */
    public void setFilePrefix(String prefix) {
        // Only affects files created afterwards, because the current file's name was fixed in
        // createFile.
        filePrefix = prefix;
    }

    /**
     * Log an exception
     *
     * @param errorMessage The error message to log
     * @param e            The exception that was thrown
     */
    private void logException(String errorMessage, Exception e) {
        Log.e(TAG, errorMessage, e);
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public void onHeader(String header) {
        saveHeader(header);
    }

    @Override
    public void onNewLineReceived(String newLine) {
        saveLine(newLine);
    }

}
