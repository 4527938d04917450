package net.wimpi.modbus.procimg;

/**
 * The data that one side of the Modbus link holds: the server's image that requests are written
 * to and replies built from, or the client's image that requests are assembled from and replies
 * read into.
 */
public interface ProcessImage {

    /**
     * Makes the image ready for the next request.
     *
     * @param fully true to drop the reply data as well.
     */
    void resetImage(boolean fully);
}
