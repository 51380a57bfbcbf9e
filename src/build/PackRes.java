import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/*
 * Packs the files of a folder into the RES archive that GameCanvas.readResource reads:
 * a mask byte, then, XORed with the key at each byte's absolute offset and with the mask,
 * the entry count, (data length, name length, name) per entry, and the data back to back.
 * Integers are four bytes, least significant first.
 * Usage: java PackRes.java <folder> <RES file>
 */
public class PackRes {

    private static final byte[] KEY = "ali eve git cantani al yemegini ye".getBytes();
    private static final int MASK = 0x5A;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeInt(header, files.length);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            byte[] name = file.getName().getBytes("UTF-8");
            writeInt(header, bytes.length);
            writeInt(header, name.length);
            header.write(name);
            data.write(bytes);
        }
        data.writeTo(header);
        byte[] plain = header.toByteArray();
        byte[] packed = new byte[plain.length + 1];
        packed[0] = (byte) MASK;
        for (int i = 0; i < plain.length; i++) {
            int offset = i + 1;
            packed[offset] = (byte) (plain[i] ^ KEY[offset % KEY.length] ^ MASK);
        }
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(packed);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }
}
