/*
 * Plain record of one taal: name, visibility, audio file name and assigned engine index.
 */
package au.com.evrevio.tanpurastudio;

public class TaalTrack {
	public TaalTrack(String name_, boolean visible_, String fileName_, int index_) {
		name = name_;
		visible = visible_;
		fileName = fileName_;
		index = index_;
	}
	public String name;
	public boolean visible;
	public String fileName;
	public int index;
}
