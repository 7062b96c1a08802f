public class ViewportClamp {

	private StageBuilder host;

	public ViewportClamp(StageBuilder host) {
		this.host = host;
		cachedMinX = -1;
		cachedMinY = -1;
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

	public int cachedMinX;
	public int cachedMinY;

	public int mode;

	// scroll direction bits for both axes
	public int flags;
	public int clampedX;
	public int clampedY;
	public boolean dirty;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int[] lastCoords;

	private int centerY;

	private int originY;

	private void applyIdle() {}

	private void applyMenu() {}

	private void updateClamped() {
		clampedX = Math.min(Math.max(host.objects[targetIndex].posX - 104, minX), maxX);
		clampedY = Math.min(Math.max(host.objects[targetIndex].posY - 104, minY), maxY);
		if( (clampedX) != minX && (clampedX) != (maxX)) {
			if(host.objects[targetIndex].posX > host.objects[targetIndex].lastX) {
				flags |= (1 << 1);
				flags &= ~(1 << 3);
			} else if(host.objects[targetIndex].posX < host.objects[targetIndex].lastX) {
				flags |= (1 << 3);
				flags &= ~(1 << 1);
			} else {
				flags &= ~(1 << 1);
				flags &= ~(1 << 3);
			}
		}
		if( (clampedY) != minY && (clampedY) != (maxY)) {
			if(host.objects[targetIndex].posY > host.objects[targetIndex].lastY) {
				flags |= (1 << 2);
				flags &= ~(1 << 0);
			} else if(host.objects[targetIndex].posY < host.objects[targetIndex].lastY) {
				flags |= (1 << 0);
				flags &= ~(1 << 2);
			} else {
				flags &= ~(1 << 0);
				flags &= ~(1 << 2);
			}
		}
		if(lastCoords[0] == clampedX) {
			if(lastCoords[1] == clampedY) {
				dirty = false;
				return;
			}
		}
		lastCoords[0] = clampedX;
		lastCoords[1] = clampedY;
	}

	private void initClamp() {
		maxX = (host.tilesW << host.tileShiftX) - 208;
		maxY = (host.tilesH << host.tileShiftY) - 208;
		minX = 0;
		minY = 0;
		cachedMinX = Math.min(Math.max(host.objects[targetIndex].posX - 104, minX), maxX);
		cachedMinY = Math.min(Math.max(host.objects[targetIndex].posY - 104, minY), maxY);
		flags = 0;
		clampedX = cachedMinX;
		clampedY = cachedMinY;
		lastCoords[0] = clampedX;
		lastCoords[1] = clampedY;
	}

	public void setIndex(int i) {
		targetIndex = i;
	}

	public void reset( ) {
		mode = -1;
		targetIndex = host.selectedIndex;
		setMode(5);
	}

	public void refresh() {
		dirty = true;
		if (mode == 1)
			applyIdle();
		else if (mode == 5)
			updateClamped();
	}

	public void setMode(int md) {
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
