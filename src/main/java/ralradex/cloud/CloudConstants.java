package ralradex.cloud;

/**
 * Constants for cloud case transfer types, states, data types and error codes
 */
public class CloudConstants {

    /**
     * case transfer type is upload when created
     */
    public static final int TRANSFER_TYPE_UPLOAD = 1;

    /**
     * case transfer type is download when created
     */
    public static final int TRANSFER_TYPE_DOWNLOAD = 2;

    /**
     * case transfer state when a new record is created locally
     */
    public static final int STATUS_CASE_CREATED = -1;

    /**
     * case transfer state while an upload is in progress
     */
    public static final int STATUS_UPLOAD_IN_PROGRESS = 1;

    /**
     * case transfer state when an upload has finished successfully
     */
    public static final int STATUS_UPLOAD_OK = 2;

    /**
     * case transfer state while a download is in progress
     */
    public static final int STATUS_DOWNLOAD_IN_PROGRESS = 3;

    /**
     * case transfer state when a download has finished successfully
     */
    public static final int STATUS_DOWNLOAD_OK = 4;

    /**
     * case is deleted
     */
    public static final int STATUS_DELETED = 5;

    /**
     * case deletion is in progress
     */
    public static final int STATUS_DELETE_IN_PROGRESS = 6;

    /**
     * case is obsolete
     */
    public static final int STATUS_OBSOLETE = 7;
    /**
     * Order is downloaded, but failed file download
     */
    public static final int STATUS_DOWNLOAD_FAILED = 10;

    /**
     * [idle status] remote (cloud) is doing a status update
     */
    public static int ISTATUS_UPDATING_STATUS = 20;

    /**
     * [idle status] case is created in cloud, but not yet uploaded or
     * downloaded
     */
    public static final int ISTATUS_CASE_CREATED = 21;

    /**
     * [idle status] upload of the case files is in progress
     */
    public static final int ISTATUS_UPLOAD_IN_PROGRESS = 22;
    /**
     * [idle status] cloud has received all of the file(s) sent for upload
     */
    public static final int ISTATUS_UPLOAD_OK = 23;

    /**
     * some files failed to upload
     */
    public static final int ISTATUS_UPLOAD_FAILED = 24;

    /**
     * [idle status] case is downloadable
     */
    public static final int ISTATUS_DOWNLOADABLE = 25;

    /**
     * [idle status] download of the case is in progress
     */
    public static final int ISTATUS_DOWNLOAD_IN_PROGRESS = 26;
    /**
     * [idle status] 1 or more file downloads failed
     */
    public static final int ISTATUS_DOWNLOAD_FAILED = 27;

    /**
     * [idle status] files are downloaded, but the previous state is unknown
     */
    public static final int ISTATUS_DOWNLOADED_BUT_UNKNOWN = 28;

    /**
     * [idle status] all files are downloaded, but the order is not imported
     */
    public static final int ISTATUS_DOWNLOADED_NOT_IMPORTED = 29;

    /**
     * [idle status] all files are downloaded and importing has begun, but is
     * not finished yet
     */
    public static final int ISTATUS_IMPORTING = 30;

    /**
     * [idle status] files are downloaded and the order is imported
     * successfully
     */
    public static final int ISTATUS_DOWNLOADED_AND_IMPORTED = 31;

    /**
     * [idle status] all files are downloaded and remote (cloud) says this order
     * is deleted
     */
    public static final int ISTATUS_IMPORTED_BUT_DELETED_IN_CLOUD = 32;

    /**
     * [idle status] the image content of the file item has been deleted
     */
    public static final int ISTATUS_FILE_DELETED = 33;
    /**
     * [idle status] all file items are deleted from client, text remains
     */
    public static final int ISTATUS_FILE_OBSOLETE = 34;

    /**
     * [idle status] a file upload failed and the order entry is flagged for
     * reupload
     */
    public static final int ISTATUS_UPLOAD_FAILED_WAITING_RETRY = 35;

    /**
     * [idle status] upload has succeeded and the receiving side has started
     * to download
     */
    public static final int ISTATUS_UPLOAD_OK_RECEIVER_DOWNLOADED = 36;

    /**
     * [idle status] case is uploaded but deleted in cloud
     */
    public static final int ISTATUS_UPLOADED_BUT_DELETED_IN_CLOUD = 37;

    /*
     * DATA transfer/sending type
     */
    /**
     * [type] server has not set this value
     */
    public static final int DATA_TYPE_UNKNOWN = 0;

    /**
     * [type] only basic data is sent
     */
    public static final int DATA_TYPE_BASIC_ONLY = 1;

    /**
     * [type] metadata related to this order is sent
     */
    public static final int DATA_TYPE_META_UPDATE = 2;

    /**
     * [type] metadata and byte data are sent
     */
    public static final int DATA_TYPE_META_AND_BYTEDATA = 3;

    /**
     * [type] a partial data update is sent
     */
    public static final int DATA_TYPE_PARTIAL_DATA_UPDATE = 4;

    //<editor-fold defaultstate="collapsed" desc="@upload error codes">
    public static final int ERROR_UPLOAD_FILE_MISSING = -11;
    /**
     * Local upload error codes are negative, which keeps them apart from the positive codes below.
     */
    public static final int ERROR_UPLOAD_UNKNOWN_PROBLEM = -12;

    /**
     * Codes 1 to 6 share values with the transfer types and transfer states. An int alone does not
     * show its group, so compare it only against constants from the same group.
     */
    public static final int ERROR_NUMBER_OF_ALLOWED_DEVICES_EXCEEDED = 1;
    public static final int ERROR_NO_ACTIVE_ORDERS = 2;
    public static final int ERROR_ORDER_HAS_EXPIRED = 3;
    public static final int ERROR_RX_VERSION_NO_LONGER_SUPPORTED = 4;
    public static final int ERROR_CHECKSUM_MISMATCH = 5;
    public static final int ERROR_TRIAL_PERIOD_ALREADY_USED = 6;
//</editor-fold>

    /**
     * the default itemized status for Viso Proface content
     */
    public static final int IST_VISO_PROFACE = 600;

}
