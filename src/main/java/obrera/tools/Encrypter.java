/*
 * Encrypts and decrypts streams with DES/CBC/PKCS5Padding, keeping one cipher per direction, both
 * initialized from the same parity-expanded key and a fixed IV. Each call streams block-sized
 * reads through update and ends with doFinal, which returns the cipher to its initialized state so
 * the object can be reused for later calls.
 */
package obrera.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter
{

	private Cipher m_Ecipher;
	private Cipher m_Dcipher;

	Encrypter()
		throws Exception
	{
		this(new byte[]
				{
					0, 0, 0, 0, 0, 0, 0
				});
	}

	Encrypter(byte[] rawKey) throws Exception
	{
		byte[] keyBytes = addParity(rawKey);
		SecretKey key = new SecretKeySpec(keyBytes, "DES");
		byte[] initVector =
			{
				-121, -89, -11, -8, 5, -11, 7, 11
			};
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(initVector);

		try
			{
				m_Ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				m_Dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

				m_Ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				m_Dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			}
		catch (Exception ex)
			{
				throw ex;
			}
	}

	// Spreads the 56 key bits over 8 bytes, using the low bit of each byte for odd parity
	private byte[] addParity(byte[] in)
	{
		byte[] result = new byte[8];

		int resultIx = 1;
		int bitCount = 0;
		for (int i = 0; i < 56; i++)
			{
				// Data bit i is read from byte 6 - i/8 at position i%8, so bit 0 is the lowest bit
				// of in[6] and in must hold at least 7 bytes. Example: in[6] = 0x03 sets bits 1
				// and 2 of result[7] (0x06), and that even count then sets bit 0, giving 0x07.
				boolean bit = (in[6 - i / 8] & 1 << i % 8) > 0;
				if (bit)
					{
						result[7 - resultIx / 8] |= 1 << resultIx % 8 & 0xFF;
						bitCount++;
					}

				// After every seventh data bit the current byte is full: parity goes into its bit
				// 0, and the extra increment skips bit 0 of the next byte so data resumes at its
				// bit 1.
				if ((i + 1) % 7 == 0)
					{
						if (bitCount % 2 == 0) result[7 - resultIx / 8] |= 1;

						resultIx++;
						bitCount = 0;
					}

				resultIx++;
			}

		return result;
	}

	public void encrypt(InputStream in, OutputStream out)
		throws Exception
	{
		int blockSize = m_Ecipher.getBlockSize();
		byte[] inBytes = new byte[blockSize];
		int outputSize = m_Ecipher.getOutputSize(blockSize);
		byte[] outBytes = new byte[outputSize];

		// A read of 0 or -1 ends the loop. update emits only completed ciphertext blocks and
		// doFinal adds the padded last block, so 16 input bytes give 24 output bytes.
		for (int readBytes = in.read(inBytes); readBytes > 0; readBytes = in.read(inBytes))
			{
				outBytes = m_Ecipher.update(inBytes, 0, readBytes);
				out.write(outBytes);
				inBytes = new byte[blockSize];
			}

		outBytes = m_Ecipher.doFinal();
		out.write(outBytes);
	}

	public void decrypt(InputStream in, OutputStream out)
		throws IOException
	{
		int blockSize = m_Dcipher.getBlockSize();
		byte[] inBytes = new byte[blockSize];

		for (int readBytes = in.read(inBytes); readBytes > 0; readBytes = in.read(inBytes))
			{
				byte[] outBytes = m_Dcipher.update(inBytes, 0, readBytes);
				out.write(outBytes);
			}

		// A bad padding or wrong key surfaces from doFinal and is rethrown as IOException. Unlike
		// encrypt, this method closes the output stream when it finishes.
		try
			{
				out.write(m_Dcipher.doFinal());
			}
		catch (GeneralSecurityException ex)
			{
				throw new IOException(ex);
			}

		out.close();
	}

}
