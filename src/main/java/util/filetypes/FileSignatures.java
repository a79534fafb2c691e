package util.filetypes;

import java.util.ArrayList;

/**
 * Ordered list of signatures; lookups return the first one that matches, so adding order decides
 * between overlapping signatures.
 */
public class FileSignatures
{
    private ArrayList<FileSignature> signatures; // The list of signatures
    /**
     * Only grows, since signatures are never removed.
     */
    private int maxSignatureLen; //The length of the longest signature added to the list; determines how many bytes should be read from a file when finding its signature
    
    public FileSignatures()
    {
        signatures = new ArrayList<FileSignature>();
        maxSignatureLen = 0;
    }
    
    public FileSignatures add(FileSignature pSignature)
    {
        signatures.add(pSignature);
        int newSigLen = pSignature.length();
        if (newSigLen > maxSignatureLen) maxSignatureLen = newSigLen;
        
        return this;
    }
    
    public FileSignatures add(String pName, String pSignature, String pContentType)
    {
        add(new FileSignature(pName, pSignature, pContentType)); //Create a new FileSignature to add to the array
        return this;
    }
    
    /**
     * Null when the input is null or empty, or when no signature matches.
     */
    public String matchContentType(byte[] pByteArr)
    {
        FileSignature sig = match(pByteArr);
        if (sig == null) return null;
        
        return sig.getContentType();
    }
    
    public FileSignature match(byte[] pByteArr)
    {
        // Rejects empty input before the loop, so a zero-length signature cannot match it.
        if ((pByteArr == null) || (pByteArr.length == 0)) return null;
        
        for (int i = 0; i < signatures.size(); i++)
        {
            FileSignature sig = signatures.get(i);
            if (sig.match(pByteArr)) return sig;
        }
        
        return null;
    }
    
    //Returns maxSignatureLen + 2; that is how many bytes should be read from a file when finding its signature
    public int getRequiredByteLength()
    {
        // Always two more than the longest signature; 12 gives 14 with the built-in set.
        return maxSignatureLen + 2;
    }
}
