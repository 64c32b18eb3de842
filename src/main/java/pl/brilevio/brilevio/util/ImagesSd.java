/*
 * Stores, reads and deletes bitmaps as files in folders under the device's public Pictures
 * directory. Every public method finds its file through getFile. getFile picks the folder from a
 * destination code via getAlbumStorageDir and creates the folder if needed. It names the file
 * after the last slash-separated segment of the given name, so a full image url can be passed as
 * is. saveImage writes JPEG at full quality, while loadImage always reads from the favourites
 * folder, whatever destination a file was saved to.
 */
package pl.brilevio.brilevio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagesSd {

    /**
     * Destination codes read by getAlbumStorageDir; any other value, such as 0, maps to the
     * other-files folder.
     */
    public static final int DESTINATION_FAVOURITES = 1;
    public static final int DESTINATION_NEWSPAPER = 2;

    private static final String favouritesDir = "Brilevio-favourites";

    private static final String newspapersDir = "Brilevio-newspapers";

    private static final String otherDir = "Brilevio-other-files";

    /**
     * Zapisanie grafiki na kartę SD
     *
     * @param context
     * @param bitmap
     * @param name
     * @param destination
     */
    public static File saveImage(Context context, Bitmap bitmap, String name, int destination) {
        // If opening, compressing or flushing throws, the returned file is set to null so callers
        // can tell the save failed; the stream is still closed in the finally block.
        File file = getFile(name, destination);

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (Exception e) {
            file = null;
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Odczytanie grafiki z karty SD
     *
     * @param context
     * @param name
     * @return - grafika
     */
    public static Bitmap loadImage(Context context, String name) {
        Bitmap bitmap = null;
        // Looks only in the favourites folder; a missing file gives null instead of an exception,
        // and BitmapFactory.decodeFile also returns null when it cannot decode the file.
        File file = getFile(name, DESTINATION_FAVOURITES);

        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * Usnniecie grafiki z karty SD
     *
     * @param context
     * @param name
     * @param destination
     */
    public static void removeImage(Context context, String name, int destination) {
        try {
            File file = getFile(name, destination);
            // The boolean from delete is ignored, so a missing file is passed over without any
            // signal.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Utworzenie folderu na pliki we wskazanym katalogu.
     */
    public static File getAlbumStorageDir(int destination) {
        File file = null;
        switch (destination) {
            case DESTINATION_FAVOURITES:
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), favouritesDir);
                break;
            case DESTINATION_NEWSPAPER:
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), newspapersDir);
                break;
            default:
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), otherDir);
                break;
        }

        // mkdirs returns false when the folder already exists and that result is ignored, so
        // calling this again for the same destination is harmless.
        file.mkdirs();
        return file;
    }

    /**
     * Generowanie nazwy pliku
     *
     * @param url
     * @return
     */
    public static String getImageName(String url) {
        String imageUrl = url;
        if (imageUrl == null)
            imageUrl = "";
        // Keeps the text after the last slash, e.g. "img/promo/b.jpg" gives "b.jpg"; a name
        // without slashes is returned whole, and null is treated like a url with no slashes.
        String[] names = imageUrl.split("/");
        return names[names.length - 1];
    }


    private static File getFile(String name, int destination) {
        File myDir = getAlbumStorageDir(destination);
        myDir.mkdirs();
        String image = getImageName(name);
        return new File(myDir, image);
    }

}
