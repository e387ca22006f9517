/*
 * Adapts an Android IsoDep handle to the CardConnection interface and reports the link as
 * contactless. connect and close first ask isConnected, treating a SecurityException there as not
 * connected, so connect only opens a closed link and close only closes an open one. transceive
 * sends one command and rethrows tag loss or a SecurityException as CardLostException.
 * transceiveBatch sends commands in order through transceive.
 */
package nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.cysatix.ravkavlibrary.CardConnection;

import java.io.IOException;

public final class IsoDepCardConnection implements CardConnection {
   public final IsoDep isoDep;

   public IsoDepCardConnection(IsoDep isoDep) {
      this.isoDep = isoDep;
   }

   @Override
   public final boolean isContact() {
      return false;
   }

   @Override
   public final void connect() throws IOException {
      boolean connected;
      try {
         connected = this.isoDep.isConnected();
      } catch (SecurityException e) {
         connected = false;
      }

      if (!connected) {
         try {
            this.isoDep.connect();
         } catch (SecurityException e) {
            // Wrapping keeps the cause while letting callers see a refused connect as an
            // IOException.
            throw new IOException(e.getMessage(), e);
         }
      }

   }

   public final byte[] transceive(byte[] command) throws IOException {
      try {
         return this.isoDep.transceive(command);
      } catch (TagLostException e) {
         throw new CardLostException(e);
      } catch (SecurityException e) {
         throw new CardLostException(e);
      }
   }

   @Override
   public final byte[][] transceiveBatch(byte[][] commands) throws IOException {
      // Responses match commands by index, and an empty batch gives an empty array. The first
      // failing transceive propagates, so no partial result is returned.
      byte[][] responses = new byte[commands.length][];

      for(int i = 0; i < commands.length; ++i) {
         responses[i] = this.transceive(commands[i]);
      }

      return responses;
   }

   @Override
   public final void close() throws IOException {
      boolean connected;
      try {
         connected = this.isoDep.isConnected();
      } catch (SecurityException e) {
         connected = false;
      }

      if (connected) {
         this.isoDep.close();
      }

   }

   @Override
   public final String toString() {
      return this.isoDep.toString();
   }
}
