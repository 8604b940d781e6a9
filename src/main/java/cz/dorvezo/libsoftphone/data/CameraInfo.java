/*
 * Describes a camera's facing, mounting rotation and light support; two infos are equal when their
 * ids match, whatever else differs.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * A camera that video calls can use.
 */
public class CameraInfo {

	public enum Position {
		Unknown,
		Front,
		Back
	}

	public enum Rotation {
		Rotate_0,
		Rotate_90,
		Rotate_180,
		Rotate_270;

		public static Rotation fromDegrees(int degrees) {
			// Brings any angle into 0–359 and picks its quarter turn: -90 gives 270, so
			// Rotate_270; 450 gives Rotate_90.
			return values()[((degrees % 360 + 360) % 360) / 90];
		}
	}

	public String id;
	public String name;
	public Position position = Position.Unknown;
	public Rotation orientation = Rotation.Rotate_0;
	public boolean hasFlash;
	public boolean hasTorch;

	@Override
	public boolean equals(Object o) {
		return o instanceof CameraInfo && java.util.Objects.equals(id, ((CameraInfo) o).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}
}
