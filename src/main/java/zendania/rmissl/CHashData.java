/*
 * Fixed expected hash strings that the SSL client factory compares against the hashes of its
 * supplied key data, only to log whether they match.
 */
package zendania.rmissl;

/**
 * Expected hashes of the SSL key data.
 */
public class CHashData {
    public final static String hashfile1 = "cba593d5f229c2f2cfb916d950c1a1455dd32b37";
    public final static String hashfile2 = "0b5caeb179a99ef7a48272b3499682def2c8ba63";
    public final static String hashfile3 = "2d9607060293e1f18c744cfc711ea4cea9ab9a2c";
    public final static String hashfile4 = "6a93ce802721d233e221f8370c6bfae6ded72e8c";
    /**
     * RMISSLClientSocketFactoryImpl compares hashpfile1 with Obfustream.calcHash of the first
     * array passed to setData, and hashpfile2 with the hash of the second; a mismatch is only
     * printed.
     */
    public final static String hashpfile1 = "07e3c3953ee2fb05e8b9b16488b0852c851e6fd7";
    public final static String hashpfile2 = "6be126de8f65253ba77c4e586367f8af1cee7a77";
    public final static String hashpfile3 = "ae5c57b1e20b866d6ccb74477d8dab56b56e6492";
    public final static String hashpfile4 = "8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c";
}
