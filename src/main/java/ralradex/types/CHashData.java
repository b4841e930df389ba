/*
 * Holds two groups of four fixed 40-character hexadecimal strings as public constants, named
 * hashfile and hashpfile.
 */
package ralradex.types;

/**
 * Hash data.
 *
 */
public class CHashData {

    /**
     * Hash data
     */
    public static final String hashfile1 = "cba593d5f229c2f2cfb916d950c1a1455dd32b37";
    /**
     * Every constant here is static final and has no methods around it, so callers compare against
     * these values directly.
     */
    public static final String hashfile2 = "0b5caeb179a99ef7a48272b3499682def2c8ba63";
    public static final String hashfile3 = "2d9607060293e1f18c744cfc711ea4cea9ab9a2c";
    public static final String hashfile4 = "6a93ce802721d233e221f8370c6bfae6ded72e8c";

     /**
     * Hash data
     */

    public static final String hashpfile1 = "07e3c3953ee2fb05e8b9b16488b0852c851e6fd7";
    public static final String hashpfile2 = "6be126de8f65253ba77c4e586367f8af1cee7a77";
    public static final String hashpfile3 = "ae5c57b1e20b866d6ccb74477d8dab56b56e6492";
    public static final String hashpfile4 = "8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c";
}
