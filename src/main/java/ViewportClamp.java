/**
 * Computes a camera origin that keeps one host object 104 pixels from the top-left of a 208-pixel
 * view, clamped to the map bounds. update selects host.selectedIndex and enters mode 5, whose
 * entry runs initClamp to set the bounds and jump the camera. Each clamp call then recomputes the
 * position, updates the direction bits and sets moved false when the camera has not changed.
 */
public class ViewportClamp {

	private StageBuilder host;

	public ViewportClamp(StageBuilder host) {
		this.host = host;
		altCameraX = -1;
		altCameraY = -1;
		mode = -1;
		this.topBound = 138;
		this.bottomBound = 156;
		this.centerY = 69;
		this.originY = 104;
		lastCoords = new int[4];
		lastCoords[2] = 208;
		lastCoords[3] = 208;
		targetIndex = -1;
	}

	private int targetIndex;

	private int topBound;
	private int bottomBound;

	public int altCameraX;
	public int altCameraY;

	public int mode;

	// scroll direction bits for both axes
	public int direction;
	public int cameraX;
	public int cameraY;
	public boolean moved;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int[] lastCoords;

	private int centerY;

	private int originY;

	private void applyIdle() {}

	private void applyMenu() {}

	/**
	 * Direction bits change only on an axis whose camera is not against a bound: bit 1 when x
	 * grows, bit 3 when it shrinks, bit 2 when y grows, bit 0 when it shrinks, and both are
	 * cleared when the axis is still.
	 */
	private void updateClamped() {
		cameraX = Math.min(Math.max(host.objects[targetIndex].posX - 104, minX), maxX);
		cameraY = Math.min(Math.max(host.objects[targetIndex].posY - 104, minY), maxY);
		if( (cameraX) != minX && (cameraX) != (maxX)) {
			if(host.objects[targetIndex].posX > host.objects[targetIndex].lastX) {
				direction |= (1 << 1);
				direction &= ~(1 << 3);
			} else if(host.objects[targetIndex].posX < host.objects[targetIndex].lastX) {
				direction |= (1 << 3);
				direction &= ~(1 << 1);
			} else {
				direction &= ~(1 << 1);
				direction &= ~(1 << 3);
			}
		}
		if( (cameraY) != minY && (cameraY) != (maxY)) {
			if(host.objects[targetIndex].posY > host.objects[targetIndex].lastY) {
				direction |= (1 << 2);
				direction &= ~(1 << 0);
			} else if(host.objects[targetIndex].posY < host.objects[targetIndex].lastY) {
				direction |= (1 << 0);
				direction &= ~(1 << 2);
			} else {
				direction &= ~(1 << 0);
				direction &= ~(1 << 2);
			}
		}
		if(lastCoords[0] == cameraX) {
			if(lastCoords[1] == cameraY) {
				moved = false;
				return;
			}
		}
		lastCoords[0] = cameraX;
		lastCoords[1] = cameraY;
	}

	private void initClamp() {
		// The map extent along each axis is the host count shifted by the tile shift; with 32
		// tiles and a shift of 4, maxX is 512-208=304. A target at x 50 clamps from -54 to 0.
		maxX = (host.sortPhase << host.tileShiftX) - 208;
		maxY = (host.sortThreshold << host.tileShiftY) - 208;
		minX = 0;
		minY = 0;
		altCameraX = Math.min(Math.max(host.objects[targetIndex].posX - 104, minX), maxX);
		altCameraY = Math.min(Math.max(host.objects[targetIndex].posY - 104, minY), maxY);
		direction = 0;
		cameraX = altCameraX;
		cameraY = altCameraY;
		lastCoords[0] = cameraX;
		lastCoords[1] = cameraY;
	}

	public void follow(int i) {
		targetIndex = i;
	}

	public void update( ) {
		// Clearing mode forces setMode(5) to rerun initClamp on every call instead of being
		// ignored as a repeat.
		mode = -1;
		targetIndex = host.selectedIndex;
		setMode(5);
	}

	public void clamp() {
		// Set first, so only updateClamped can clear it when the position repeats; mode 1 leaves
		// it true.
		moved = true;
		if (mode == 1)
			applyIdle();
		else if (mode == 5)
			updateClamped();
	}

	public void setMode(int md) {
		// A repeat of the current mode is ignored, so its entry step runs once per change.
		if (md == mode)
			return;
		mode = md;
		switch (mode) {
		case 1:
			applyMenu();
			break;
		case 5:
			initClamp();
			break;
		}
	}
}
