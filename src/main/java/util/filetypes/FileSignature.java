package util.filetypes;

import java.util.ArrayList;

/**
 * Immutable after construction; wildcard positions are kept as a false flag, so the stored byte
 * there is never compared.
 */
public class FileSignature // Stores a single file signature usually found at the start of a file
{
    // This is used to store a signature like 89 50 4E 47 0D 0A 1A 0A, compared in the same order against the first bytes of a file
    
    private final byte[] bytes; // These are the signature bytes
    private final boolean[] flags; // Specifies if each byte should be checked while analyzing bytes from a file
    private final String name; //The name of the signature type
    private final String contentType;
    
    // Signature is the string of hex bytes to match, separated by spaces, with '??' as a wildcard for a whole byte, like: FF D8 FF DB, or 'FF ?? ?? 00'
    // A valid signature can be something like: 41 FF ?? 4A 6E
    
    public FileSignature(String pName, String pSignature, String pContentType)
    {
        // Each entry is 0..255 for a fixed byte, or -1 for a "??" byte.
        ArrayList<Integer> bytesList = new ArrayList<Integer>();
        // Toggles between 0 and 1: 0 at the start of a byte, 1 after its high nibble.
        int nibbles = 0;
        boolean wild = false;
        int aByte = 0;
        for (int i = 0; i < pSignature.length(); i++)
        {
            char ch = pSignature.charAt(i);
            if (ch == '?')
            {
                // A '?' may not follow a hex digit within one byte, so "F?" is rejected.
                if ((nibbles != 0) && (!wild)) throw new RuntimeException("Invalid param 1@" + i + ": " + pSignature);
                wild = true;
            }
            else
            {
                if ((ch >= '0') && (ch <= '9'))
                {
                    // Once a byte began with '?', its second character must also be '?', so "?F"
                    // is rejected.
                    if (wild) throw new RuntimeException("Invalid param 2@" + i + ": " + pSignature);
                    ch -= '0';
                }
                else if ((ch >= 'a') && (ch <= 'f'))
                {
                    if (wild) throw new RuntimeException("Invalid param 3@" + i + ": " + pSignature);
                    ch -= 'a';
                    ch += 0xa;
                }
                else if ((ch >= 'A') && (ch <= 'F'))
                {
                    if (wild) throw new RuntimeException("Invalid param 4@" + i + ": " + pSignature);
                    ch -= 'A';
                    ch += 0xa;
                }
                else if (ch == ' ')
                {
                    // Spaces are only allowed between whole bytes; "4 A" is rejected.
                    if (nibbles != 0) throw new RuntimeException("Invalid param 5@" + i + ": " + pSignature);
                    continue;
                }
                else throw new RuntimeException("Invalid param 6@" + i + ": " + pSignature);
                // Adds the nibble; for "4A" the '4' gives 4, shifted to 0x40, then 'A' gives 0x4A.
                aByte += ch;
            }
            
            // Second nibble done: store the byte and reset state for the next one.
            if (nibbles != 0)
            {
                if (wild) bytesList.add(-1);
                else bytesList.add(aByte);
                wild = false;
                aByte = 0;
            }
            else aByte <<= 4;
            
            nibbles ^= 1;
        }
        
        // An odd number of hex characters leaves half a byte and is rejected.
        if (nibbles != 0) throw new RuntimeException("Invalid param 7: " + pSignature);
        
        // An empty signature gives zero length, which FileSignature.match accepts for any non-null
        // array.
        bytes = new byte[bytesList.size()];
        flags = new boolean[bytesList.size()];
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytesList.get(i);
            if (b < 0)
            {
                flags[i] = false;
                bytes[i] = (byte) 0xff;
            }
            else
            {
                flags[i] = true;
                bytes[i] = (byte) b;
            }
        }
        
        name = pName;
        contentType = pContentType;
    }
    
    public int length()
    {
        return bytes.length;
    }
    
    @Override
    public String toString()
    {
        return name;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    /**
     * True when every non-wildcard byte equals the byte at the same offset from the start of the
     * array; extra trailing bytes are ignored.
     */
    public boolean match(byte[] pByteArr)
    {
        if ((bytes == null) || (pByteArr == null) || (pByteArr.length < bytes.length)) return false;
        
        for (int i = 0; i < bytes.length; i++)
        {
            if (flags[i])
            {
                if (bytes[i] != pByteArr[i]) return false;
            }
        }
        
        return true;
    }
}
