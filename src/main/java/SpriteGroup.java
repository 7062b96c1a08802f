// 路径点（地图对象类型 100）
public class SpriteGroup extends Action {

	/**
	 * Horizontal coordinate paired with targetY; no behaviour is added to Action.
	 */
	public int targetX;

	public int targetY;
}
