/* Stand-in for the maker's SMILES compressor: compresses with java.util.zip (deflate). */
package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses bytes as raw deflate data, with no zlib header or checksum, at best compression, and
 * inflates them back; malformed data raises IllegalArgumentException.
 */
public class SmilesCompressor {

    public byte[] compress(byte[] smiles) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(smiles);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(smiles.length);
        byte[] buf = new byte[256];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater(true);
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 2);
        byte[] buf = new byte[256];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsInput()) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Not compressed SMILES", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
