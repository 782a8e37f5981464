/*
 * Runs the intro: it loads two cover images, starts a timer and sound 0, then plays a phased
 * sprite animation each frame inside a centred panel until the animation ends or a key skips it.
 * Both update and render branch on GameState.currentState. State 0 plays the scene through
 * stepScene and paintScene, state 1 blinks a prompt and state 2 runs the menu, while init does the
 * entry work for states 1 and 4. stepScene compares prevPhase with phase so that each phase's
 * setup runs exactly once before its per-frame steps. One static fade overlay, armed by startFade
 * and advanced by stepFade, is shared by all phases, and several phase changes wait on isFadeDone.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScreen implements Screen, AssetNames {
	// 图片
	public ImageList backdrop; // 封面
	public ImageList overlay;
	
	/**
	 * Nine sprites indexed by role: 0 and 1 lead phases 0 and 1, 2 and 3 phase 2, 4 the
	 * quarter-step slides, 5 and 6 the alternating phases, 7 phase 10 and 8 the closing phases;
	 * clearSprites replaces the array with an empty one.
	 */
	private Sprite[] sprites;
	
	/**
	 * phase is the current intro step, 0 to 13; prevPhase holds the step whose setup last ran and
	 * starts at -1 so phase 0 is set up on the first call.
	 */
	private int prevPhase ,phase;
	private int originX ,originY;
	/**
	 * The panel is 116 by 93; every sprite position and the fade rectangle are derived from it.
	 */
	private int panelWidth ,panelHeight;
	private int drawX ,drawY;
	private int slideX ,slideY;
	private int targetX ,targetY;
	/**
	 * travel is the distance a phase covers; progress is the running offset, clamped to travel, or
	 * to -travel in the phases that move upward.
	 */
	private int travel;
	private int progress;
	/**
	 * Frames held after motion ends; the post-decrement test means waitFrames + 1 frames, e.g. 5
	 * gives 6.
	 */
	private int waitFrames;
	private boolean flashPending;
	
	/**
	 * Static fade state, shared by all instances: startFade sets every field, stepFade advances it
	 * and paintFade draws it.
	 */
	private static int fadeColor;
	private static int fadeStep;
	private static int fadeFrames;
	private static int fadeAlpha;
	private static short fadeX;
	private static short fadeY;
	private static short fadeWidth;
	private static short fadeHeight;
	private static boolean fadeActive ;
	/**
	 * Mode 0 raises alpha from 0 toward 255; mode 1 lowers it from 255 toward 0.
	 */
	private static byte fadeMode;

	public IntroScreen() {
		// Resource images are fetched only while this table is loaded, so clearResources comes
		// after the loop that fills backdrop.
		GameUtil.loadResourceTable("/cover.pak");
		
		backdrop = new ImageList();
		for (int i = 0; i < 2; i++) {
			backdrop.addImage(GameUtil.getResourceImage(i));
		}
		
		GameUtil.clearResources();

		// Timer 0 starts from the current tick count when timers are enabled and from 0 otherwise.
		GameState.startTimer(0, GameState.timerEnabled ? GameUtil.ticks : 0, 100);
		SoundPlayer.release();
		SoundPlayer.play(0);
		initSprites();
	}

	public final void init() {
		// Entry work per state: state 1 drops every sprite, and state 4 releases the overlay, sets
		// setting 6 to 6 around the writes and the save of slot 1, then resets it to 0.
		switch (GameState.currentState) {
		case 1:
			clearSprites();
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			if (overlay != null) {
				overlay.clear();
				overlay = null;
			}
			GameState.writeSetting(6, 6);
			GameState.writeData(1, 29);
			GameState.writeData(2, 100);
			GameState.saveSlot(1);
			GameState.writeSetting(6, 0);
		}
	}

	public final void update() {
		// While paused nothing advances; the key that confirms the prompt in state 1 also unpauses
		// and restarts sound 0.
		if (!GameState.paused)
			switch (GameState.currentState) {
			case 1:
				if (!GameState.isKeyPressed(262176)
						&& !GameState.isKeyPressed(134217728))
					break;
				GameState.setState(2);
				GameState.openMenu(true, true);
				break;
			// The scene is stepped before the key test, so skipping still lets the current frame
			// run; either key jumps to the prompt state.
			case 0:
				stepScene();
				if (!GameState.isKeyPressed(1)
						&& !GameState.isKeyPressed(134217728))
					break;
				GameState.setState(1);
				break;
			case 2:
				// Result -2 returns to the prompt, 3 changes to state 6 after clearing data 0 and
				// 1 and saving slot 1, 4 clears setting 6 and launches 1; any other value keeps
				// the menu open.
				switch (GameState.getMenuResult()) {
				case -2: 
					GameState.setState(1);
					break;
				case 3: 
					GameState.changeState(6);
					GameState.writeData(1, 0);
					GameState.writeData(0, 0);
					GameState.saveSlot(1);
					break;
				case 4: 
					GameState.writeSetting(6, 0);
					GameState.launch(1);
				}
				break;
				
			default:
				break;
			}
		else if (GameState.isKeyPressed(262176)) {
			GameState.paused = false;
			SoundPlayer.release();
			SoundPlayer.play(0);
		}
	}

	public final void render(Graphics g) {
		GameState.fillScreen(g, 0xff000000);
		// 0x19 sets bits 0, 3 and 4, so the menu indices matched are 0, 3 and 4.
		if (GameState.currentState == 1
				|| (GameState.currentState == 2 && 0 != (1 << GameState.menuIndex & 0x19)))
			GameState.fillScreen(g, 0xff000000);
		// Paused frames draw nothing over the black fill and release sound on every frame.
		if (GameState.paused) {
			SoundPlayer.release();
		} else {
			paintBackdrop(g);
			switch (GameState.currentState) {
			case 0:
				paintScene(g);
				break;
			case 1:
				// The prompt blinks, shown on 7 of every 10 frames.
				if (GameUtil.frame % 10 < 7)
					GameUtil.drawTextAligned(g, "按 确 定 键 继 续",
							0xffffffff, 0xff000000, GameState.screenX,
							GameState.screenY - 30, GameState.screenWidth, GameState.screenHeight, 170,
							Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 2:
				GameState.paintMenu(g);
				break;
			case 3:
				break;
			case 4:
				GameState.fillScreen(g, 0xff000000);
				break;
			}
		}
	}

	private final void initSprites() {
		prevPhase = -1;
		phase = 0;
        panelWidth = 116;
        panelHeight = 93;
        // Centring with >>1 rounds an odd margin down, e.g. a 240-wide screen gives (240 - 116) >>
        // 1 = 62.
        originX = (GameState.screenWidth - panelWidth) >> 1;
        originY = (GameState.screenHeight - panelHeight) >> 1;
        sprites = new Sprite[9];
        // Every sprite set is loaded before any sprite is created; set 41 serves slots 2 and 3,
        // which phase 2 separates by giving them actions 0 and 1.
        Sprite.loadSprite(39);
        Sprite.loadSprite(40);
        Sprite.loadSprite(41);
        Sprite.loadSprite(42);
        Sprite.loadSprite(43);
        Sprite.loadSprite(44);
        Sprite.loadSprite(45);
        Sprite.loadSprite(46);
        sprites[0] = createSprite(40, 0, 0, 0);
        sprites[1] = createSprite(39, 0, 0, 0);
        sprites[2] = createSprite(41, 0, 0, 0);
        sprites[3] = createSprite(41, 0, 0, 0);
        sprites[4] = createSprite(43, 0, 0, 0);
        sprites[5] = createSprite(42, 0, 0, 0);
        sprites[6] = createSprite(46, 0, 0, 0);
        sprites[7] = createSprite(44, 0, 0, 0);
        sprites[8] = createSprite(45, 0, 0, 0);
	}
	private final void clearSprites() {
		sprites = new Sprite[0];
	}
	/**
	 * Each call here passes position 0,0 and action 0, so the real positions come from stepScene.
	 */
	private static Sprite createSprite(int spriteSet, int x, int y, int action) {
		Sprite created = Sprite.create(spriteSet, x, y, (byte)2);
		created.setAction(action, 0);
		return created;
	}
	
	
	
	// Intro animation: a new phase is set up on its first frame, then advanced on the following frames
	private final void stepScene() {
		// The first frame of a phase only sets it up: there is no fade step or sprite move until
		// the next frame.
		if (prevPhase != phase) {
			switch (phase) {
			case 0:
				drawX = originX;
                drawY = originY;
                progress = 0;
                // Phase 0 scrolls sprite 0 upward: travel is |324 - 93| = 231, and progress falls
                // 2 per frame from 0 to -231 while the mode 1 fade uncovers the panel.
                travel = Math.abs(324 - panelHeight);
                startFade(-16777216, -6, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight, (byte)1);
                break;
			case 1:
				// Sprite 1 starts 187 - 116 = 71 px left of the panel and moves 1 px per frame
				// until it sits on originX.
				int offset = 187 - panelWidth;
                drawX = originX - offset;
                drawY = originY;
                progress = 0;
                travel = Math.abs(offset);
                startFade(-16777216, -4, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight, (byte)1);
                waitFrames = 20;
                break;
			case 2:
				// originX + 116 - 58 = originX + 58 puts sprite 2 at the panel's middle; sprite 3
				// starts 153 px left of the origin and 14 px lower.
				drawX = originX + panelWidth - (panelWidth >> 1);
                drawY = originY;
                slideX = originX - 153;
                slideY = originY + 14;
                sprites[2].setAction(0, 0);
                sprites[3].setAction(1, 0);
                progress = 0;
                travel = Math.abs(panelWidth);
                // flashPending lets phase 2 start exactly one fade once sprite 3 arrives, rather
                // than restarting it every frame after.
                flashPending = true;
                break;
			case 3:
				// Phases 3, 5, 7 and 9 each move sprite 4 by (329 - 116) >> 2 = 53 px: the starts
				// are originX - 213, -160, -107 and -54, so each phase ends where the next one
				// begins.
				drawX = originX - (329 - panelWidth);
                drawY = originY;
                startFade(-16777216, -4, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight, (byte)1);
                progress = 0;
                travel = Math.abs((329 - panelWidth) >> 2);
                break;
			case 4:
				slideX = originX;
                slideY = originY;
                // Phases 4, 6 and 8 bring sprite 6 onto the panel from the right, the left and
                // below; it starts at targetX/targetY, and 15 px of progress per frame carries it
                // to the origin.
                targetX = originX + panelWidth;
                targetY = originY;
                progress = 0;
                travel = Math.abs(panelWidth);
                sprites[6].setAction(1, 0);
                sprites[6].visible = true;
                sprites[6].setPosition(targetX, targetY);
                waitFrames = 5;
                break;
			case 5: {
				int step = (329 - panelWidth) >> 2;
                drawX = originX - (329 - panelWidth) + step;
                drawY = originY;
                progress = 0;
                travel = Math.abs(step);
                break;
			}
			case 6:
				slideX = originX;
                slideY = originY;
                targetX = originX - panelWidth;
                targetY = originY;
                progress = 0;
                travel = Math.abs(panelWidth);
                sprites[6].setAction(0, 0);
                sprites[6].visible = true;
                sprites[6].setPosition(targetX, targetY);
                waitFrames = 5;
				break;
			case 7: {
				int step = (329 - panelWidth) >> 2;
                drawX = originX - (329 - panelWidth) + step * 2;
                drawY = originY;
                progress = 0;
                travel = Math.abs(step);
                break;
			}
			case 8:
				slideX = originX;
                slideY = originY;
                targetX = originX + 4;
                targetY = originY + panelHeight;
                progress = 0;
                travel = Math.abs(panelHeight);
                sprites[6].setAction(2, 0);
                sprites[6].visible = true;
                sprites[6].setPosition(targetX, targetY);
                waitFrames = 8;
				break;
			case 9: {
				int step = (329 - panelWidth) >> 2;
                drawX = originX - (329 - panelWidth) + step * 3;
                drawY = originY;
                progress = 0;
                travel = Math.abs(step);
                break;
			}
			case 10:
				slideX = originX;
                slideY = originY;
                // progress is not reset here because phase 10 ends on sprite 7's animation, not on
                // distance.
                targetX = originX;
                targetY = originY;
				break;
			case 11:
				// Sprite 8 starts 248 - 116 = 132 px left of the panel and walks right 2 px per
				// frame.
				drawX = originX - (248 - panelWidth);
                drawY = originY;
                progress = 0;
                travel = Math.abs(248 - panelWidth);
				break;
			case 12:
				drawX = originX;
                drawY = originY;
                // Sprite 6 moves from 50 px left of the origin to the origin at 1 px per frame.
                targetX = originX - 50;
                targetY = originY;
                sprites[6].setAction(3, 0);
                sprites[6].visible = true;
                progress = 0;
                travel = Math.abs(50);
				break;
			case 13:
				// The final phase holds both sprites in place while the closing fade covers the
				// panel.
				drawX = originX;
                drawY = originY;
                targetX = originX;
                targetY = originY;
                sprites[6].setAction(4, 0);
				break;
			}
			prevPhase = phase;
		} else {
			// The fade advances before the phase logic, so isFadeDone sees this frame's alpha.
			stepFade();
			switch (phase) {
			case 0:
				progress -= 2;
				if (progress <= -travel) {
                    progress = -travel;
                    if (isFadeDone()) {
                        phase = 1;
                    }
                }
				// Once the uncovering fade is done and sprite 0 has risen past (231 >> 1) + 50 =
				// 165 px, a covering mode 0 fade starts; its alpha restarts at 0, so isFadeDone
				// stays false until 255, and that holds phase 0 at -travel.
				if (isFadeDone()&& progress <= -((travel >> 1) + 50)) {
					startFade(-16777216, 6, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight,(byte)0);
                }
				sprites[0].setPosition(drawX, drawY + progress);
				break;
			case 1:
                // The post-increment compares before adding: at progress == travel it becomes
                // travel + 1, then is clamped back.
                if (progress++ >= travel) {
                    progress = travel;
                }
                sprites[1].setPosition(drawX + progress, drawY);
                // Phase 1 ends only after the fade clears and 21 more frames pass as waitFrames
                // counts 20 down past 0.
                if (isFadeDone() && waitFrames-- <= 0) {
                    phase = 2;
                }
                break;
			case 2:
                progress += 5;
                // Sprite 3 covers 116 px at 5 per frame; on arrival it switches to action 2, 20 px
                // further right, and a step-20 fade covers the panel in 13 frames before phase 3.
                if (progress >= travel) {
                    progress = travel;
                    sprites[3].setAction(2, 0);
                    sprites[3].setPosition(slideX + progress + 20, slideY);
                    if (flashPending) {
                        flashPending = false;
                        startFade(-16777216, 20, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight, (byte)0);
                    }
                    if (isFadeDone()) {
                        phase = 3;
                    }
                } else {
                    sprites[3].setPosition(slideX + progress, slideY);
                }
                sprites[2].setPosition(drawX, drawY);
                break;
			case 3:
                if (progress++ >= travel) {
                    progress = travel;
                    phase = 4;
                    sprites[6].visible = false;
                }
                sprites[4].setPosition(drawX + progress, drawY);
				break;
			case 4:
				sprites[5].setPosition(slideX, slideY);
                progress += 15;
                if (progress >= travel) {
                    progress = travel;
                    if (waitFrames-- <= 0) {
                        phase = 5;
                    }
                }
                sprites[6].setPosition(targetX - progress, targetY);
				break;
			case 5:
				progress += 4;
                if (progress >= travel) {
                    progress = travel;
                    phase = 6;
                    sprites[6].visible = false;
                }
                sprites[4].setPosition(drawX + progress, drawY);
				break;
			case 6:
				progress += 15;
                if (progress >= travel) {
                    progress = travel;
                    if (waitFrames-- <= 0) {
                        phase = 7;
                    }
                }
                sprites[5].setPosition(slideX, slideY);
                sprites[6].setPosition(targetX + progress, targetY);
				break;
			case 7:
				progress += 4;
                if (progress >= travel) {
                    progress = travel;
                    phase = 8;
                    sprites[6].visible = false;
                }
                sprites[4].setPosition(drawX + progress, drawY);
				break;
			case 8:
				progress -= 15;
                if (progress <= -travel) {
                    progress = -travel;
                    if (waitFrames-- <= 0) {
                        phase = 9;
                    }
                }
                sprites[5].setPosition(slideX, slideY);
                sprites[6].setPosition(targetX, targetY + progress);
				break;
			case 9:
				progress += 4;
                if (progress >= travel) {
                    progress = travel;
                    phase = 10;
                    sprites[6].visible = false;
                }
                sprites[4].setPosition(drawX + progress, drawY);
				break;
			case 10:
				// Phase 10 lasts until sprites[7].advanceFrame returns true.
				if (sprites[7].advanceFrame()) {
                    phase = 11;
                }
                sprites[5].setPosition(slideX, slideY);
                sprites[7].setPosition(targetX, targetY);
				break;
			case 11:
				progress += 2;
                if (progress >= travel) {
                    progress = travel;
                    phase = 12;
                }
                sprites[8].nextFrame();
                sprites[8].setPosition(drawX + progress, drawY);
				break;
			case 12:
                if (progress++ >= travel) {
                    progress = travel;
                    phase = 13;
                    // The closing fade uses step 8, so the panel is covered after 32 frames and
                    // phase 13 then hands over to state 1.
                    startFade(-16777216, 8, 120, (short) originX, (short) originY, (short) panelWidth, (short) panelHeight, (byte)0);
                }
                sprites[6].nextFrame();
                sprites[6].setPosition(targetX + progress, targetY);
                sprites[8].nextFrame();
                sprites[8].setPosition(drawX, drawY);
				break;
			case 13:
				sprites[6].nextFrame();
                sprites[6].setPosition(targetX, targetY);
                sprites[8].nextFrame();
                sprites[8].setPosition(drawX, drawY);
                if (isFadeDone()) {
                    GameState.setState(1);
                }
                break;

			}
		}
	}

	private final void paintScene(Graphics g) {
		GameState.fillScreen(g, 0xff000000);
		// Drawing is clipped to the panel, so sprites that start outside it appear to slide in.
		g.setClip(originX, originY, panelWidth, panelHeight);
		GameUtil.drawBorder(g, originX - 1, originY - 1, panelWidth + 2, panelHeight + 2, 1, 0xffff0000);
        switch (phase) {
        case 0:
            sprites[0].paint(g);
            break;
        case 1:
            sprites[1].paint(g);
            break;
        case 2:
        	GameUtil.fillRect(g, originX, originY, panelWidth, panelHeight, -16746873);
                sprites[2].paint(g);
                sprites[3].paint(g);
            break;
        case 3:
            sprites[4].paint(g);
            break;
        case 4:
            sprites[5].paint(g);
            sprites[6].paint(g);
            break;
        case 5:
            sprites[4].paint(g);
            break;
        case 6:
            sprites[5].paint(g);
            sprites[6].paint(g);
            break;
        case 7:
            sprites[4].paint(g);
            break;
        case 8:
            sprites[5].paint(g);
            sprites[6].paint(g);
            break;
        case 9:
            sprites[4].paint(g);
            break;
        case 10:
            sprites[5].paint(g);
            sprites[7].paint(g);
            break;
        case 11:
            sprites[8].paint(g);
            sprites[6].paint(g);
            break;
        case 12:
        case 13:
            sprites[8].paint(g);
            sprites[6].paint(g);
            break;
        }
        // The fade is drawn after the sprites and before the clip widens, so it stays within the
        // panel.
        paintFade(g);
        // The clip widens to the full screen, shifted up by one font height, for the skip hint.
        g.setClip(GameState.screenX, GameState.screenY - GameUtil.fontHeight, GameState.screenWidth, GameState.screenHeight);
        // The skip hint blinks, hidden on every third frame.
        if (GameUtil.frame % 3 != 0) {
        	GameUtil.drawTextAligned(g, "点击0号键跳过", 0xffff0000, 0xffffffff, GameState.screenX, GameState.screenY - GameUtil.fontHeight, GameState.screenWidth, GameState.screenHeight, 495, Graphics.BOTTOM | Graphics.HCENTER);//点击0号键跳过
        }
    }

	private final void paintBackdrop(Graphics g) {
		if (backdrop != null) {
			backdrop.drawImageAligned(g, 1, GameState.screenX, GameState.screenY,
					GameState.screenWidth, GameState.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * A new fade replaces any running one; alpha starts at 0 in mode 0 and at 255 otherwise.
	 */
	private static void startFade(int color, int step, int frames, short x,short y, short width, short height, byte mode) {
		fadeStep = step;
		fadeFrames = frames;
		fadeColor = color;
		fadeX = x;
		fadeY = y;
		fadeWidth = width;
		fadeHeight = height;
		fadeActive = true;
		fadeMode = mode;
		fadeAlpha = fadeMode == 0 ? 0 : 255;
	}
	
	/**
	 * Alpha moves by fadeStep each frame, clamped at 255 in mode 0 and at 0 in mode 1; after
	 * fadeFrames frames (120 in every call here) the fade stops and returns true on that frame
	 * only.
	 */
	private static boolean stepFade() {
       if (fadeActive) {
       	if (fadeMode == 0) {
       		fadeAlpha += fadeStep;
       		if (fadeAlpha >= 255) {
       			fadeAlpha = 255;
       		}
       		fadeFrames--;
       		if (fadeFrames <= 0) {
       			fadeActive = false;
       			return true;
       		} 
       	} else if (fadeMode == 1) {
       		fadeAlpha += fadeStep;
       		if (fadeAlpha <= 0) {
       			fadeAlpha = 0;
       		}
       		fadeFrames--;
       		if (fadeFrames <= 0) {
       			fadeActive = false;
       			return true;
       		}
       	}
       }
       return false;
   }
	
	private static boolean isFadeDone() {
       // Only alpha is checked, not fadeActive, so a fade counts as done once it saturates, well
       // before its 120 frames end; e.g. step -4 clears 255 in 64 frames.
       if ((fadeMode == 0 && fadeAlpha == 255) || (fadeMode == 1 && fadeAlpha <= 0)) {
           return true;
       }
       return false;
   }
	
	private static void paintFade(Graphics g) {
       if (fadeActive) {
           // Alpha goes into the top byte, and the AND with fadeColor keeps only the alpha bits
           // that fadeColor's own top byte has set.
           GameUtil.fillRect(g, fadeX, fadeY, fadeWidth, fadeHeight, fadeColor & ((fadeAlpha << 24) | (fadeColor & 0xFFFFFF)));
       }
   }

}
