package cat.rokubun.core.logger.listeners;

/**
 * Receives the text lines that a data source produces, for example to write them to a file.
 */
public interface LineListener {

    /**
     * Receives the column header of a source, once, before its data lines.
     */
    void onHeader(String header);

    /**
     * Receives one or more data lines, separated by newlines.
     */
    void onNewLineReceived(String newLine);

}
