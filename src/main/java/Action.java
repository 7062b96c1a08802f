// 脚本/触发记录：地图任务（类型 127）、路径点和每个地图对象的触发动作
public class Action {

	// 命令，-1 表示无
	public byte type = -1;

	// 位 0-1 触发方式（0 脚本，1 接触/到达，2 死亡），位 2 需要按 5 键，位 3 起为须已完成的任务节点
	public int flags;

	public short targetId = -1;

	// 下一个任务或下一个路径点
	public short nextId = -1;

	// -1 自身，-2/-3 对方，其他为对象编号；命令 -3 时为入口编号
	public short target = -1;

	public int arg = -1;

	// 1 待触发，2 已触发（离开后重新待触发），3 触发一次后为 0
	public byte state = 1;
}
