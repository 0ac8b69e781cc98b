/*
 * Times one million rounds of hex-encoding a fixed byte array and decoding the result back. It
 * then prints the elapsed time scaled as the existing comment describes.
 */
package test;

import com.pelbevia.tmqi.util.Hex;

public class HexPerfTest 
{
 public static void main(String agrs[])
 {
  byte[] data = new byte[]{'a','a','a','a',0x12,'a','a','4','a','V','a',(byte)0xef,'a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a','a'};
  long a = System.currentTimeMillis();
  for (int i = 0; i < 1000000; i++)
  {
   // The decoded array is discarded, so the loop measures only the cost of the two calls.
   char[] result = Hex.encodeHex(data);
   Hex.decodeHex(result);
  }
  
  // Multiplying by 1000 and dividing by 1,000,000 divides the total by 1000 with truncation. For
  // example, 4,200 ms in total prints 4.
  long b = System.currentTimeMillis();
  // milliseconds per 1000 encode/decode rounds
  System.out.println("1000: " + (b-a) * 1000L / 1000000L); 
 }
}
