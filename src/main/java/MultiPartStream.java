import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one logical file that is stored as numbered resources of partSize bytes each, so any byte
 * can be reached by an absolute position. A single-part file is the resource "/name.res";
 * otherwise the parts are "/name.1", "/name.2" and so on.
 */
public final class MultiPartStream {
	public InputStream stream; 		// The input stream associated with the found file.
	public String resourceName;  // The name of the file that should be searched for.
	public int partCount; 				// The number of parts of the above file.
	private long partSize; 			// The size of all of the parts except the last one.
	private long lastPartSize;  // The size of the last part.
	public int currentPart; 			// The part that we are currently reading.
	public int loadedPart; 			// The part that is actually in the stream right now.
	public long position; 				// The current position in the file.
	public long offsetInPart; 		// The offset that corresponds to the position.
	public boolean seekPending;	// Set by a backward seek within the loaded part, forcing it to be reopened.
/*
 * Opens the current part of the file.
 */
	private final boolean openPart() throws IOException {
		// An InputStream cannot move backwards, so a backward seek inside the loaded part sets
		// seekPending to force a reopen. Returns false when the loaded stream is already the right
		// one.
		if (currentPart == loadedPart && !seekPending) {
			return false;
		}
		System.out.println("CHANGED FILE IN " + resourceName);
		// Recorded before opening, so an IOException for an illegal part still leaves loadedPart
		// at the new value with stream null.
		loadedPart = currentPart;
		
		if (stream != null) {
			
			// Close the stream and throw it out, if it exists.
			stream.close();
			stream = null;
			System.gc();
		}
		
		// If the current part is a legal part.
		if (currentPart >= 0 && currentPart < partCount) {
			
			// If there is only one part, then read it by itself.
			if (partCount == 1) {
				stream = getClass().getResourceAsStream("/" + resourceName + ".res");
			}
			else {
			// Otherwise open the numbered file of the current part.
				stream = getClass().getResourceAsStream("/" + resourceName + "." + (currentPart + 1));
			}
			return true;
		}
		else {
			throw new IOException();			
		}
	}

	// Defines a new MultiPartStream. 
	public MultiPartStream(String resourceName, long partSize, long lastPartSize, int partCount) {
		this.stream = null;
		this.currentPart = 0;
		// -1 never matches part 0, so the openPart call below really opens the first part.
		this.loadedPart = -1;
		this.seekPending = false;
		
		this.partSize = partSize;
		this.lastPartSize = lastPartSize;
		this.resourceName = resourceName;
		this.partCount = partCount;
		
		try {
			// Failures are only printed, so a bad name or part count leaves stream null until a
			// later read reopens it.
			openPart(); // Open the first part.
		}
		catch (Exception e) {
			e.printStackTrace(); // If an error occurs, print the stack trace so we know what happened.
		}
		
		this.position = 0;
		this.offsetInPart = 0;
	}
	// Skips count bytes of the stream, which may skip fewer than asked at a time.
	private final void skipFully(long count) throws IOException {
		while (count > 0) {
			long skipped = this.stream.skip(count);
			if (skipped <= 0) {
				// Nothing was skipped: pass one byte by reading it, or stop at the end.
				if (this.stream.read() < 0) {
					return;
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}
	// Reads buffer.length bytes into the buffer at position pos.
	public final int read(long pos, byte[] buffer) throws IOException {

		// If there is only one part in this file, read it like a regular file.
		if (partCount == 1) {	
				// Seek.
			if (pos != -1) {
				// pos == -1 continues from the current position; any other value seeks to that
				// absolute byte first.
				long skipAmount = 0;
				// If the position we want to be in is lower than our current position, have to close
				// the file and reopen it and then seek to where we want to be in the file.	
				if (pos < this.position) {
						// Going backwards means reopening the resource and skipping from its start
						// to pos.
						this.stream.close();
						this.stream = null;
						System.gc();
						this.stream = getClass().getResourceAsStream("/" + resourceName + ".res");
						skipAmount = pos;
				}
				// The position we want to be in is higher, just skip the offset - pos bytes to reach it.
				else {
						skipAmount = pos - this.position;
				}
				this.position = pos;
				skipFully(skipAmount);
			}
			
			// Now just read the whole buffer.length bytes.	
			for (int i = 0, length = buffer.length; i < length; i++) {
				// The whole buffer is always filled. Past the end of the data, read() returns -1,
				// which is stored as the byte -1.
				buffer[i] = (byte) this.stream.read();
			}	
			this.position += buffer.length;	
			return buffer.length;		
		}
		// If there is more than one part to the file, read it part by part.
		else {			
			// Taken from the old position before the seek changes it. Example: partSize 1000,
			// currentPart 2, position 2300 gives 300.
			long offsetInCurrentPart = this.position - this.currentPart * this.partSize;
				
			// Seek.
			if (pos != -1) {
				if (pos < this.position) {
					seekPending = true;
				}
				else {
					seekPending = false;				
				}
				this.position = pos;
			}
			else {
				seekPending = false;				
				pos = this.position;
			}
			
			// Figure out the current part.
			this.currentPart = (int) (pos / this.partSize);
			
			// Check to see if the stream still has the correct file in it.
			boolean sameFile = this.loadedPart == this.currentPart;
			
			// A backward seek only matters inside the loaded part; a different part is reopened
			// anyway.
			seekPending = (seekPending && sameFile);
			
			this.offsetInPart = pos - (this.currentPart * this.partSize);
			
			// If the needed part isn't loaded, or a backward seek is pending, reopen it.
			if (this.currentPart != this.loadedPart || seekPending) {
				this.openPart();
			}
			
			if (sameFile == false) {
				// A freshly opened part starts at byte 0, so skip the full offset.
				skipFully(this.offsetInPart);
			}
			
			else if (seekPending) {
				skipFully(this.offsetInPart);
			}
			// Otherwise, only skip the difference between where we are in the file and where we need to be.
			else {
				// Same part, moving forward: skip only the gap, e.g. from 300 to 450 skips 150.
				// With pos == -1 the gap is 0.
				skipFully(this.offsetInPart - offsetInCurrentPart);
			}
			
			int bytesRead = 0;
			int numberOfBytesLeftToRead = buffer.length;	
			// If the array is too big to fit in the current stream, read the rest of the current part
			// into the buffer, then move on to the next part until the array can be fully read.
			while (this.position + numberOfBytesLeftToRead > this.currentPart * this.partSize + (this.currentPart == this.partCount - 1 ? lastPartSize : partSize)) {
				
				// Read the current stream of bytes into chunk.
				byte[] chunk = new byte[(int) (this.currentPart * this.partSize + (this.currentPart == this.partCount - 1 ? this.lastPartSize : this.partSize) - this.position)];	
				for (int j = 0, jLength = chunk.length; j < jLength; j++) {
					chunk[j] = (byte) this.stream.read();
				}
				
				// Copy what was read from this part into the buffer, more is added before returning.
				System.arraycopy(chunk, 0, buffer, bytesRead, (int) (this.currentPart * this.partSize + (this.currentPart == this.partCount - 1 ? this.lastPartSize : this.partSize) - this.position));
				
				numberOfBytesLeftToRead -= (int) (this.currentPart * this.partSize + (this.currentPart == this.partCount - 1 ? this.lastPartSize : this.partSize) - this.position);
				bytesRead += (int) (this.currentPart * this.partSize + (this.currentPart == this.partCount - 1 ? this.lastPartSize : this.partSize) - this.position);
				this.currentPart++;
				// Open the next file.
				this.position = this.currentPart * this.partSize;
				if (this.currentPart != this.loadedPart || seekPending) {
					this.openPart();
				}
			}
			
			// Now read the remaining bytes from the current part.		
			byte[] lastChunk = new byte[numberOfBytesLeftToRead];
			for (int j = 0, jLength = lastChunk.length; j < jLength; j++) {
				lastChunk[j] = (byte) this.stream.read();
			}
			System.arraycopy(lastChunk, 0, buffer, bytesRead, numberOfBytesLeftToRead);
					
			this.position += numberOfBytesLeftToRead;
			
			bytesRead += numberOfBytesLeftToRead;
	
			// Always the full buffer length.
			return bytesRead;
		}
	}
}
