/*
 * Models one part of a multi-part unit: it keeps health, an animation and a tint, and places
 * itself each frame as a polar offset (angle, radius) from a parent part in the owner's parts
 * array. setState switches between motion modes such as easing, swinging, spinning and a
 * countdown, and clearState runs first whenever the mode changes so the outgoing mode leaves a
 * settled pose. update advances the current mode and recomputes posX/posY from the parent's last
 * computed position, so the order in which parts are updated decides whether a child follows this
 * frame's parent position or the previous one. paintWithOffset rotates that offset by the owner's
 * heading and draws the current tile. hit applies damage, refuses it while any child part is still
 * active, and resets the owner's joints attached to this part when it dies.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Shared per-part definition: init re-reads health, pose, animation and tint from it, and
	 * update and paint read offsets, parent index and type from it every frame.
	 */
	ActorTemplate template;
	Actor2 owner;
	/**
	 * Current animation; it becomes null only after a type 2 swap to a negative id, and
	 * paintWithOffset then draws nothing for this part.
	 */
	Animation frame;
	int health;
	boolean active;// 标记是否激活状态
	/**
	 * Also written into frame.mode, and passed to Animation.create when paint rebuilds a finished
	 * animation.
	 */
	byte tint;
	/**
	 * Set by hit and cleared at the end of a paint that reaches the tile drawing, so the hit
	 * sprite shows for one painted frame; type 6 parents read it on their children to switch to a
	 * steady color.
	 */
	private boolean effectPending;
	int posX, posY;// 相对位置
	/**
	 * Degrees, kept in 0..359 by the spinning modes; in mode 5 both act instead as phases fed to
	 * MathUtil.cos.
	 */
	private int angle, radius;// 相对旋转角度
	/**
	 * Mode 1 eases toward these, mode 5 uses them as per-update phase speeds, and mode 8 uses
	 * targetAngle as its countdown.
	 */
	private int targetAngle, targetRadius;// 目标角度
	/**
	 * Motion mode, changed through setState and reset to 0 by the mode 8 teardown; modes 2 and 3
	 * turn into mode 1 at once.
	 */
	private byte state;
	/**
	 * 需先被摧毁的关联实体
	 */
	public Vector children;

	/**
	 * init runs at once, so template must already be set; a fresh actor starts from state 0, for
	 * which clearState does nothing.
	 */
	public Actor(Actor2 owner, ActorTemplate template) {
		this.template = template;
		this.owner = owner;
		this.init();
	}

	public final void init() {
		this.health = this.template.health;
		// The frame gets the tint held before this call (0 on a fresh actor); setTint below then
		// overwrites frame.mode with the template tint.
		this.frame = Animation.create(this.template.animId, this.tint);
		this.active = true;
		this.setTint(this.template.tint);
		this.angle = this.template.angle;
		this.radius = this.template.radius;
		this.posX = this.template.x;
		this.posY = this.template.y;
		switch (this.template.type) {
			case 5:
				// Type 5 parts start hidden and only appear through activate.
				this.active = false;
				break;
		}
		// Because setState runs clearState for the previous mode, re-initialising an actor left in
		// mode 8 also runs that mode's teardown.
		this.resetState();
	}

	/**
	 * Walks from this actor up the parent chain and returns true at the first actor whose state is
	 * not 0, or false on reaching a root (parentIndex -1) with every actor on the way at rest.
	 * Example: self at 0 and parent spinning in mode 6 gives true, so the resting child still
	 * follows.
	 */
	private boolean checkChain() { // 检测链路连接状态
		Actor e = this;
		while (e.state == 0) {
			if (e.template.parentIndex == -1) {
				return false;
			}
			e = e.getParentActor();
		}
		return true;
	}

	/**
	 * paramA and paramB are the target angle and radius for mode 1, extra angle and radius over
	 * the template pose for mode 3, and a countdown floor for mode 8.
	 */
	public final void setState(byte state, int paramA, int paramB) { // 设置状态
		// Teardown runs only on a real change, so re-sending mode 1 retargets from the current
		// pose instead of snapping to the old target.
		if (this.state != state) {
			this.clearState();
		}
		if (this.owner instanceof Bullet) {
			switch (state) {
				case 0:
				case 8:
					break;
				default:
					if (!(this.owner instanceof Owner)) {
						// A moving part ends the unit's hit immunity.
						((Bullet) this.owner).cooldown = 0;
					}
					break;
			}
		}
		// Stored before the switch so the nested call for modes 2 and 3 sees a change and runs
		// clearState on mode 2 or 3, which has no teardown.
		this.state = state;
		switch (state) {
			case 1:
				this.targetAngle = paramA;
				this.targetRadius = paramB;
				break;
			case 2:
				// These targets are overwritten at once by the nested mode 1 call, which eases
				// back to the template pose.
				this.targetAngle = this.angle;
				this.targetRadius = this.radius;
				this.setState((byte) 1, this.template.angle, this.template.radius);
				break;
			case 3:
				this.targetAngle = this.angle;
				this.targetRadius = this.radius;
				// Example: template angle 90 and paramA 20 start a mode 1 move toward angle 110.
				this.setState((byte) 1, this.template.angle + paramA, this.template.radius + paramB);
				break;
			case 4:
				// angle becomes the swing phase; the template angle stays the centre of the swing.
				this.angle = 0;
				break;
			case 5:
				this.angle = 0;
				this.radius = 0;
				// Here the targets are per-update phase speeds, which update consumes as
				// target*30/1000.
				this.targetAngle = MathUtil.randomRange(90, 150);
				this.targetRadius = MathUtil.randomRange(100,
						200);
				break;
			case 8:
				// Takes the larger of paramA and whatever targetAngle already holds, so a repeated
				// call can only extend the countdown; activate passes 1000.
				this.targetAngle = Math.max(paramA, this.targetAngle);
				break;
		}
	}

	/**
	 * Type 3 parts spin in mode 6, type 7 parts swing in mode 4, and all others rest in mode 0.
	 */
	public final void resetState() {
		switch (this.template.type) {
			case 3:
				this.setState((byte) 6, 0, 0);
				break;
			case 7:
				this.setState((byte) 4, 0, 0);
				break;
			default:
				this.setState((byte) 0, 0, 0);
				break;
		}
	}

	/**
	 * Finalises the outgoing mode so the next one starts from a settled pose; update also calls it
	 * when modes 1, 7 and 8 finish.
	 */
	private void clearState() { // 清除状态
		switch (this.state) {
			case 1:
				// 角度动画结束
				this.angle = this.targetAngle;
				this.radius = this.targetRadius;
				break;
			case 4:
				// Freezes angle at the pose the swing last drew, so leaving mode 4 does not jump
				// back to the template angle.
				int swing = (MathUtil.cos(this.angle)) * 10
						/ 255;
				if (this.template.x < 0) {
					swing = -swing;
				}
				this.angle = this.template.angle + swing;
				break;
			case 5:
				// Same freezing for mode 5: radius and angle take the wobbled values update last
				// used.
				int radiusSwing = (MathUtil.cos(this.radius) << 4)
						/ 2 / 255;
				int angleSwing = MathUtil.cos(
						this.angle)
						* 45 / 255;
				this.radius = this.template.radius + radiusSwing;
				this.angle = this.template.angle + angleSwing;
				break;
			case 8:
				if (this.template.parentIndex != -1
						&& this.owner instanceof Bullet) {
					// 链路上的实体恢复激活状态
					Actor linked = ((Bullet) this.owner).parts[this.template.parentIndex];
					// The parent part comes back with full health plus whatever this part still
					// had.
					linked.activate();
					linked.addHealth(this.health);
					HG.playSound(15);
				}
				if (this.owner instanceof Bullet
						&& ((Bullet) this.owner).owner != null) {
					// 从所属编队中移除
					Bullet bullet = (Bullet) this.owner;
					if (bullet.owner.members != null) {
						bullet.owner.members.removeElement(bullet);
						if (bullet.owner.members.isEmpty()) {
							bullet.owner.members = null;
						}
					}
				}
				// state is set to 0 directly because this teardown is also reached from update
				// without going through setState.
				this.active = false;
				this.health = 0;
				this.state = 0;
				break;
		}
	}

	public final void update() {
		// 每帧更新actor的位置状态
		// 处理actor的动画。即切换精灵表中的帧
		switch (this.state) {
			case 1:// 圆周运动 → 跟随父元素旋转
				// Root parts (parentIndex -1) do not move in mode 1.
				if (this.template.parentIndex != -1) {
					// Angle and radius each move by 1 per update, so a 30 degree turn takes 30
					// updates; the clamps stop overshoot.
					if (this.angle < this.targetAngle) {
						this.angle++;// 角度渐进变化
						if (this.angle > this.targetAngle) {
							this.angle = this.targetAngle;
						}
					}
					if (this.angle > this.targetAngle) {
						this.angle--;
						if (this.angle < this.targetAngle) {
							this.angle = this.targetAngle;
						}
					}
					if (this.radius < this.targetRadius) {
						this.radius++;// 半径渐进变化
						if (this.radius > this.targetRadius) {
							this.radius = this.targetRadius;
						}
					}
					if (this.radius > this.targetRadius) {
						this.radius--;
						if (this.radius < this.targetRadius) {
							this.radius = this.targetRadius;
						}
					}
					Actor parent = this.getParentActor();
					this.posX = this.template.offsetX
							+ parent.posX
							+ MathUtil.cos(this.angle)
							* this.radius
							/ 255;// 相对父元素位置计算
					this.posY = this.template.offsetY
							+ parent.posY
							- MathUtil.sin(this.angle)
							* this.radius
							/ 255;
					// clearState leaves state at 1, so later updates keep placing the part at the
					// reached pose.
					if (this.angle == this.targetAngle
							&& this.radius == this.targetRadius) {
						this.clearState();
					}
				}
				break;
			case 4:
				if (this.template.parentIndex != -1) {
					// The phase steps 3 degrees per update, one full swing cycle every 120
					// updates; the radius stays fixed and only the direction swings around the
					// template angle.
					this.angle += 3;
					this.angle %= 360;
					int swing = (MathUtil.cos(this.angle))
							* 10 / 255;
					// Mirrored for parts at negative template x, so left and right parts swing as
					// mirror images.
					if (this.template.x < 0) {
						swing = -swing;
					}
					Actor parent2 = this.getParentActor();
					this.posX = this.template.offsetX
							+ parent2.posX
							+ MathUtil.cos(
							this.template.angle
									+ swing) * this.radius / 255;
					this.posY = this.template.offsetY
							+ parent2.posY
							- MathUtil.sin(
							this.template.angle
									+ swing) * this.radius / 255;
				}
				break;
			case 5:

				// Speeds scale by 30/1000: targetRadius 150 gives 4 per update and targetAngle 120
				// gives 3.
				this.radius += this.targetRadius * 30
						/ 1000;// 半径等比变化
				this.radius %= 360;
				this.angle += this.targetAngle * 30
						/ 1000;
				this.angle %= 360;
				// 所有者位于屏幕左半边时，摆动方向取反
				int radiusSwing = (MathUtil.cos(this.radius)
						<< 4) / 2 / 255;
				int angleSwing = MathUtil.cos(this.angle)
						* 45 / 255;
				if (MathUtil.toScreenX(MathUtil.fixedToPixels(this.owner
						.getX())) < SpriteCache.screenWidth
						/ 2) {
					angleSwing = -angleSwing;
				}
				Actor parent3 = this.getParentActor();
				// Mode 5 also works without a parent, measuring from the owner's origin.
				int parentX = (parent3 != null) ? parent3.posX : 0;
				int parentY = (parent3 != null) ? parent3.posY : 0;
				this.posX = this.template.offsetX
						+ parentX
						+ MathUtil.cos(this.template.angle
						+ angleSwing) * (this.template.radius + radiusSwing) / 255;
				this.posY = this.template.offsetY
						+ parentY
						- MathUtil.sin(this.template.angle
						+ angleSwing) * (this.template.radius + radiusSwing) / 255;
				break;
			case 6:
				if (this.template.parentIndex != -1) {
					// Continuous spin of 3 degrees per update at the current radius.
					this.angle += 3;
					this.angle %= 360;
					Actor parent4 = this.getParentActor();
					this.posX = this.template.offsetX
							+ parent4.posX
							+ MathUtil.cos(this.angle)
							* this.radius / 255;
					this.posY = this.template.offsetY
							+ parent4.posY
							- MathUtil.sin(this.angle)
							* this.radius / 255;
				}
				break;
			case 7:
				if (this.template.parentIndex != -1) {
					// Steps forward only, wrapping at 360, until within 3 of the template angle,
					// then snaps. Example: angle 350 and template angle 10 go 353, 356, 359, 2, 5,
					// 8, then 10.
					int diff = Math.abs(this.angle - this.template.angle);
					if (diff <= 3) {
						this.angle = this.template.angle;
					} else {
						this.angle += 3;
						this.angle %= 360;
					}
					Actor parent5 = this.getParentActor();
					this.posX = this.template.offsetX
							+ parent5.posX
							+ MathUtil.cos(this.angle)
							* this.radius / 255;
					this.posY = this.template.offsetY
							+ parent5.posY
							- MathUtil.sin(this.angle)
							* this.radius / 255;
					// Mode 7 has no teardown, so this changes nothing and the part keeps
					// re-snapping while it stays in mode 7.
					if (this.angle == this.template.angle) {
						this.clearState();
					}
				}
				break;
			case 8:
				int noneLeft = 1;
				int index = GameController.units.size();
				// The countdown is blocked as long as any unit that docks into the owner's type is
				// left.
				while (--index >= 0) {
					Bullet bullet = (Bullet) GameController.units
							.elementAt(index);
					if (bullet.getTemplate().typeId == this.owner
							.getUnitType()) {
						noneLeft = 0;
						break;
					}
				}
				// 场上没有同队单位时倒计时，结束后清除状态
				if (noneLeft != 0) {
					// At 30 per update, a countdown of 1000 ends on the 34th update that finds no
					// such unit.
					this.targetAngle -= 30;
					if (this.targetAngle <= 0) {
						this.clearState();
					}
				}
				break;
			default:
				// At rest the offset is recomputed only while checkChain finds a moving actor on
				// the way up.
				if (this.checkChain()) {
					Actor parent6 = this.getParentActor();
					this.posX = this.template.offsetX
							+ parent6.posX
							+ MathUtil.cos(this.angle)
							* this.radius / 255;
					this.posY = this.template.offsetY
							+ parent6.posY
							- MathUtil.sin(this.angle)
							* this.radius / 255;
				}
				break;
		}
		switch (this.template.type) {
			case 2:
				// While key 0 is held, type 2 shows altAnimId. A negative id leaves frame null,
				// and paint then skips the part until the id changes again.
				byte animId = this.template.animId;
				if (Keys.isPressed(0)) {
					animId = this.template.altAnimId;
				}
				if (this.frame == null || this.frame.index != animId) {
					// 按下时切换动画
					Animation next = null;
					if (animId >= 0) {
						// A swapped frame is built here with mode 0, so it is drawn without the
						// part's tint.
						next = new Animation();
						next.index = animId;
						next.dataOffset = animId * 3;
						next.mode = 0;
						next.reset();
					}
					this.frame = next;
				}
				break;
		}
	}

	/**
	 * Callers draw each layer separately, since a part draws only when its backLayer matches
	 * isBack.
	 */
	public final void paint(Graphics graphics, int frameAngle, boolean isBack) {
		this.paintWithOffset(graphics, frameAngle, -1, -1, isBack);
	}

	public final void paintWithOffset(Graphics graphics, int frameAngle, int offsetX, int paletteOverride,
									  boolean isBack) {

		if (this.isVisible() && this.frame != null && this.template.backLayer == isBack) {
			int effectOffsetY = 0;
			// Part offsets are rotated by the owner's heading.
			int heading = this.owner.heading;
			int[] position = MathUtil.rotate(this.posX, this.posY, heading);
			switch (this.template.type) {
				case 6: {
					// Type 6 draws its template rectangles as filled boxes instead of a tile, and
					// returns before the animation advances or effectPending is cleared.
					int renderCount = this.template.rects.size();
					int baseX = position[0] + this.owner.screenX;
					int baseY = position[1] + this.owner.screenY;
					// The mask keeps the millisecond value non-negative before the modulo. The
					// check below folds it into a 0..1000..0 triangle wave over 2 s.
					int flipTime = (int) (System.currentTimeMillis() & 2147483647L) % 2000;
					int blendColor = 0;
					boolean anyShow = false;
					if (this.children != null) {
						int index = this.children.size();
						// A child that is not both destructible and active hides all the
						// rectangles.
						while (--index >= 0) {
							Actor actor = (Actor) this.children.elementAt(index);
							anyShow |= actor.effectPending;
							if (!actor.isActiveVisible()) {
								return;
							}
						}
					}
					// Tints 1 to 4 pick fixed RGB colors; any other tint keeps 0.
					switch (this.tint) {
						case 1:
							blendColor = 16776960;
							break;
						case 2:
							blendColor = 16711680;
							break;
						case 3:
							blendColor = 65280;
							break;
						case 4:
							blendColor = 255;
							break;
					}
					// 闪烁效果 → 周期2s
					if (flipTime > 1000) {
						flipTime = 2000 - flipTime;
					}
					for (int index = 0; index < renderCount; index++) {
						Rect rect = (Rect) this.template.rects
								.elementAt(index);
						// Rect fields are in thousandths of a pixel and width and height are
						// half-extents, so each box is centred on its rotated point.
						int[] rectPos = MathUtil.rotate(rect.x
								/ 1000, rect.y / 1000,
								this.owner.heading);
						// 距离 转像素
						int rectWidth = rect.width / 1000;
						int rectHeight = rect.height / 1000;
						// While a child was just hit the color is steady; otherwise it is
						// interpolated from 0 toward blendColor by flipTime over 1500, pulsing on
						// the 2 s cycle.
						graphics.setColor(((!anyShow) ? SpriteCache
								.interpolateColor(0, blendColor,
										flipTime, 1500)
								: blendColor));
						// 多个矩形叠加
						graphics.fillRect(baseX + rectPos[0]
								- rectWidth, baseY + rectPos[1]
								- rectHeight, rectWidth << 1, rectHeight << 1);
					}
					return;
				}
				case 8: {
					Bullet bullet = (Bullet) this.owner;
					Joint joint = null;
					// Looks for a module attached to this part whose state is not 0; the highest
					// index wins.
					int index = bullet.modules.length;
					// 检索defs
					while (--index >= 0) {
						byte partIndex = bullet.modules[index].getDef().parentIndex;
						if (partIndex != -1 && bullet.parts[partIndex] == this
								&& bullet.modules[index].state != 0) {
							joint = bullet.modules[index];
							break;
						}
					}
					if (joint != null) {
						switch (joint.state) {
							case 1:
								// Mode 1 lowers the part by (16 - timer*16/duration)/4 px: timer 8
								// of duration 16 gives (16-8)/4 = 2, and timer 0 gives 4; mode 2
								// holds it at 4.
								effectOffsetY = joint.timer
										* 16
										/ joint.getDef()
										.duration;
								// 转换位移间隔
								effectOffsetY = (16 - effectOffsetY) / 4;
								break;
							case 2:
								effectOffsetY = 4;
								break;
						}
						break;
					}
					break;
				}
			}
			// Here a paletteOverride of -1 means pick one from frameAngle. paint always passes
			// -1.
			if (paletteOverride == -1) {
				paletteOverride = MathUtil.frameFor(frameAngle,
						this.frame.getTileId());
			}
			// 绘制当前帧的图块
			Animation anim = this.frame;
			int drawX = this.owner.screenX + position[0];
			int drawY = this.owner.screenY + position[1] + effectOffsetY;
			short tile;
			// Each frame entry packs the tile id in its high half and frame info in its low half,
			// and the next entry packs the x and y draw offsets; a negative tile id draws nothing.
			if ((tile = MathUtil.highHalf(Animation.frameTiles[anim.index][anim.tileIndex])) >= 0) {
				short info = MathUtil.lowHalf(Animation.frameTiles[anim.index][anim.tileIndex]);
				int image = SpriteCache.getFrameColumn(info);
				int palette = SpriteCache.getFrameRow(info);
				if (paletteOverride >= 0) {
					palette = paletteOverride;
				}
				int key = SpriteCache.packFrame(image, palette);
				int tileX = drawX + MathUtil.lowHalf(Animation.frameTiles[anim.index][anim.tileIndex + 1]);
				int tileY = drawY + MathUtil.highHalf(Animation.frameTiles[anim.index][anim.tileIndex + 1]);
				// For tiles whose sprite field 12 exceeds 1, the palette is applied by offsetting
				// the tile index, and the frame key is built with palette 0.
				if (SpriteCache.getSpriteField(tile, 12) > 1) {
					SpriteCache.drawSpriteRegion(graphics, tileX, tileY, tile + palette, anim.mode,
							SpriteCache.packFrame(image, 0));
				} else {
					SpriteCache.drawSpriteRegion(graphics, tileX, tileY, tile, anim.mode, key);
				}
			}
			// A finished animation is rebuilt from the template id with the current tint; for type
			// 2, update swaps in the alternate again on its next call while key 0 is held.
			if (this.frame.advance()) {
				this.frame = Animation.create(
						this.template.animId, this.tint);
				// 安全地循环帧
			}// 受击特效
			if (this.effectPending && this.template.hitEffect != -1) {
				SpriteCache.drawSprite(graphics,
						position[0] + this.owner.screenX,
						position[1] + this.owner.screenY
								+ effectOffsetY,
						this.template.hitEffect);
			}
			// Cleared even when no hit sprite is defined.
			this.effectPending = false;
		}
	}

	public final boolean isVisible() {
		// True for indestructible parts at all times, and for destructible parts only while
		// active.
		return (this.template.destructible && this.active)
				|| !this.template.destructible;
	}

	public final boolean isActiveVisible() {
		return this.template.destructible && this.active;
	}

	private Actor getParentActor() {
		if (this.template.parentIndex != -1
				&& this.owner instanceof Bullet) {
			return ((Bullet) this.owner).parts[this.template.parentIndex];
		}
		return null;
	}

	public final void setTint(byte tint) {
		// -1 asks for a random tint from MathUtil.randomRange(1, 4).
		if (tint == -1) {
			tint = (byte) MathUtil.randomRange(1, 4);
		}
		if (this.frame != null) {
			this.frame.mode = tint;
			// 即时生效或刷新滤镜动画帧
		}
		this.tint = tint;
	}

	public final boolean hit(int damage) {
		// Hits are refused, with no flash, while the part is hidden or while any child is still
		// active and destructible. The result is true when the hit leaves health at or below 0 and
		// the template health is positive. Parts whose template health is 0 or less take damage
		// but never die, and an indestructible part stays visible, so it keeps returning true on
		// later hits.
		if (!this.isVisible()) {
			return false;
		}
		if (this.children != null) {
			int index = this.children.size();
			while (--index >= 0) {
				if (((Actor) this.children.elementAt(index)).isActiveVisible()) {
					return false;
				}
			}
		}
		this.effectPending = true;
		this.health -= damage;
		if (this.health <= 0 && this.template.health > 0) {
			this.active = false;
			if (this.owner instanceof Bullet) {
				Bullet bullet = (Bullet) this.owner;
				// -2 matches no joint, since -1 already means no parent, so a part missing from
				// parts resets nothing.
				int partIndex = -2;
				int index = bullet.parts.length;
				while (--index >= 0) {
					if (bullet.parts[index] == this) {
						partIndex = index;
						break;
					}
				}
				index = bullet.modules.length;
				while (--index >= 0) {
					Joint joint;
					if ((joint = bullet.modules[index]).getDef()
							.parentIndex == partIndex) {
						// Joints hanging from the destroyed part are reset.
						joint.reset();
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void addHealth(int amount) {
		this.health += amount;
	}

	public final void activate() {
		// Restores full health; a type 5 part also hides its parent and starts a countdown of 1000
		// in mode 8, after which clearState reactivates the parent with this part's remaining
		// health.
		this.active = true;
		this.health = this.template.health;
		switch (this.template.type) {
			case 5:
				if (this.template.parentIndex != -1
						&& this.owner instanceof Bullet) {
					((Bullet) this.owner).parts[this.template.parentIndex].active = false;
				}
				this.setState((byte) 8, 1000, 0);
				break;
		}
	}
}
