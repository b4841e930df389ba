/*
 * Converts between image filenames and their parts, and builds storage paths for them.
 * parseFileAttributes splits a name into a single-letter prefix, an optional UUID or numeric
 * attribute type, a numeric image ID and an extension. parseFilename reassembles a name from those
 * fields. generateNewFilePath joins the fields of an RxDBFilePath (image directory, year,
 * zero-padded month, patient ID) with a filename rebuilt by parseFilename.
 */
package sellemex.tools;

import java.util.Arrays;
import java.util.stream.Collectors;

public class FileAttributes {

    /**
     * Serves both as the joiner for built paths and, escaped, inside the split regex of
     * RxDBFilePath.
     */
    protected static final String DIR_SEPARATOR = "/";
    private String prefix;
    private String postfix;
    private String UUID;
    private int imageID;
    private int imageAttribType;

    public FileAttributes() {
    }

    public int getImageAttribType() {
        return imageAttribType;
    }

    public void setImageAttribType(int attribType) {
        this.imageAttribType = attribType;
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    /**
     * Accepted shapes: "a12.jpg" gives prefix "a", image ID 12, type 1, postfix ".jpg";
     * "b3_45.png" gives type 3 and ID 45. Any failure inside the try, such as a non-numeric ID, is
     * rethrown as IllegalArgumentException naming the filename.
     */
    public static FileAttributes parseFileAttributes(String filename)
            throws IllegalArgumentException {
        int underScoreIdx = filename.indexOf('_');
        int dotIdx = filename.lastIndexOf('.');

        FileAttributes fa = new FileAttributes();
        if (dotIdx < 0){
            throw new IllegalArgumentException(
                    "String does not contain dot");
        }

        if (dotIdx == filename.length() - 1) {
            throw new IllegalArgumentException("Filename cannot end with dot");
        }

        // A leading underscore (index 0) skips this check but then fails the alphabetic prefix
        // test.
        if (underScoreIdx > 0 && dotIdx < underScoreIdx) {
            throw new IllegalArgumentException("Dot before underscore");

        }

        try {
            // The prefix is exactly one character, so "ab12.jpg" fails when "b12" is parsed as a
            // number.
            String prefix = filename.substring(0, 1);

            if (!Character.isAlphabetic(prefix.charAt(0))) {
                throw new Exception("Prefix is not alphabetic");
            }

            fa.setPrefix(prefix);

            if (underScoreIdx > 0) {
                // is there imageattribtype or UUID?
                String strTail = filename.substring(1, underScoreIdx);

                // matches() must cover the whole tail and accepts only lowercase hex, so an
                // uppercase UUID falls to the integer branch and is rejected.
                if (strTail
                        .matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                    // yes and its UUID
                    fa.setUUID(filename.substring(1, underScoreIdx));

                } else {
                    fa.setImageAttribType(Integer.valueOf(filename.substring(1,
                            underScoreIdx)));

                }
                fa.setImageID(Integer.valueOf(filename.substring(
                        underScoreIdx + 1, dotIdx)));
                // The postfix keeps its dot, e.g. ".jpg".
                fa.setPostfix(filename.substring(dotIdx));

            } else { // UUID is not used and image attrib type is missing
                fa.setImageID(Integer.valueOf(filename.substring(1, dotIdx)));
                // With no underscore the type defaults to 1, which parseFilename leaves out when
                // rebuilding, so "a12.jpg" round-trips unchanged.
                fa.setImageAttribType(1);
                fa.setPostfix(filename.substring(dotIdx));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse filename: "
                    + filename);
        }
        return fa;
    }

    /**
     * Appends the prefix, then the UUID and "_" if present, then the type and "_" only when it
     * exceeds 1, then the required image ID and the postfix; prefix "b", type 3, ID 45, ".png"
     * gives "b3_45.png".
     */
    public static String parseFilename(FileAttributes fa)
            throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();

        if (fa.getPrefix() != null) {
            sb.append(fa.getPrefix());
        }

        String UUID = fa.getUUID();
        if (UUID != null && !UUID.isEmpty()) {
            sb.append(UUID);
            sb.append('_');
        }

        if (fa.getImageAttribType() > 1 ) {
            sb.append(fa.getImageAttribType());
            sb.append('_');
        }

        // A fresh object has ID 0, so the ID must be set before calling.
        if (fa.getImageID() > 0) {
            sb.append(fa.getImageID());
        } else {
            throw new IllegalArgumentException(
                    "FileAttributes didn't contain image ID: " + fa);
        }

        if (fa.getPostfix() != null) {
            sb.append(fa.getPostfix());
        }

        return sb.toString();
    }

    /**
     * Month 3 becomes "03", giving imageDir/year/03/patientID/filename; months of 10 or more are
     * used as they are.
     */
    public static String generateNewFilePath(RxDBFilePath rxDBFilePath,
            FileAttributes fa) {
        int month = rxDBFilePath.getMonth();
        String sMonth = (month < 10) ? "0" + String.valueOf(month) : String
                .valueOf(month);
        String newDirectoryPath = rxDBFilePath.getImageDir()
                + DIR_SEPARATOR + rxDBFilePath.getYear() + DIR_SEPARATOR
                + sMonth + DIR_SEPARATOR + rxDBFilePath.getPatientID()
                + DIR_SEPARATOR;
        String newFilename = parseFilename(fa);
        return newDirectoryPath + newFilename;
    }

    public static class RxDBFilePath {

        private String imageDir;
        private int year;
        private int month;
        private int patientID;
        private String filename;

        /**
         * Runs of slashes or backslashes count as one separator. The last four parts must be year,
         * month, patient ID and filename, so "base\img/7/3/55/a12.jpg" gives imageDir "base/img",
         * month 3, patient 55 and filename "a12.jpg".
         */
        public RxDBFilePath(String filepath) throws IllegalArgumentException {
            String[] pathParts = filepath.split("(\\" + "\\" + "|\\"
                    + DIR_SEPARATOR + ")+");

            int partsSize = pathParts.length;

            if (partsSize < 4) {
                throw new IllegalArgumentException(
                        "Could not parse filepath: " + filepath);
            }

            try {
                // Only the three numeric parts are checked; the filename is stored without
                // parsing.
                this.filename = pathParts[partsSize - 1];
                this.patientID = Integer.valueOf(pathParts[partsSize - 2]);
                this.month = Integer.valueOf(pathParts[partsSize - 3]);
                this.year = Integer.valueOf(pathParts[partsSize - 4]);

            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Could not parse year or month from filepath: "
                        + filepath);
            }

            // Exactly four parts gives an empty imageDir; a leading separator produces an empty
            // first part, so the joined directory begins with "/".
            this.imageDir = Arrays.stream(pathParts, 0, partsSize - 4).collect(
                    Collectors.joining(DIR_SEPARATOR));
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getImageDir() {
            return imageDir;
        }

        public void setImageDir(String imageDir) {
            this.imageDir = imageDir;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getPatientID() {
            return patientID;
        }

        public void setPatientID(int patientID) {
            this.patientID = patientID;
        }

    }

    @Override
    public String toString() {
        // Tab-separated; parseFilename uses this text in its missing-ID error message.
        return "Prefix: " + prefix + "\t" + "postfix: " + postfix + "\t" + "UUID: " + UUID
                + "\t" + "imageID: " + imageID + "\t" + "imageAttribType: "
                + imageAttribType;
    }

}
