/*
 * Player sprite that turns key flags into fixed-point velocity (whole units shifted left by 10),
 * keeps itself inside the map and the visible camera band, and carries up to five balloon sprites
 * that trail behind it on lines. playerState selects the behaviour: 0 steers on both axes, 3 is
 * the timed move entered by startDash and left by endDash, 2 steers only horizontally and clears
 * certain entities, 1 pumps energy, and 4 falls after loseLife until the level restarts. setTimer
 * starts a period in which canCollide blinks. reset must run before update, because it allocates
 * the balloons array that the other methods index.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
	
	/**
	 * Speeds carry 10 fractional bits, so 3 << 10 is three whole units per tick before
	 * scalePercent adjusts it; ACCEL is a quarter unit and FRICTION an eighth.
	 */
	public static final int WALK_SPEED = GameCanvas.scalePercent( 3 << 10 );
	public static final int ACCEL = GameCanvas.scalePercent( ( 1 << 10 ) >> 2 );
	public static final int FRICTION = GameCanvas.scalePercent( ( 1 << 10 ) >> 3 );
	public static final int RUN_SPEED = GameCanvas.scalePercent( 5 << 10 );
	public static final int DRIFT_RANGE = GameCanvas.scalePercent( 4 );
	/**
	 * Negative, so the first motion after loseLife decreases Y.
	 */
	public static final int DEATH_JUMP_SPEED = GameCanvas.scalePercent( -3 << 10 );
	public static final int LAUNCH_SPEED = GameCanvas.scalePercent( -6 << 10 );

	/**
	 * 0, 1, 2, 3 and 4 select branches in update; 5 is set once the death delay ends so that the
	 * state 4 branch stops running.
	 */
	public int playerState;
	
	/**
	 * Point, relative to posX/posY, where the balloon lines start; initPosition sets it to (5,
	 * -4), or to (0, 0) in state 3.
	 */
	public int balloonOffsetX, balloonOffsetY;
	
	/**
	 * Added to the draw offsets so the state 3 frames sit centred where the normal frames would
	 * be.
	 */
	public int frameShiftX, frameShiftY;
	
	/**
	 * Fixed-point top-left corner of the hit rectangle, kept centred on fixedX/fixedY by the
	 * setFixedX and setFixedY overrides.
	 */
	public int boundLeft, boundTop;
	
	/**
	 * Fixed-point size of the first throw frame; used only for the state 3 overlap test.
	 */
	public int hitWidth, hitHeight;
	
	public Sprite[] balloons;
	/**
	 * Rest offset in whole units of each of the five balloon slots from the line anchor.
	 */
	public int[][] balloonOffsets;

	/**
	 * Fixed-point lag offset per slot, moved one step per tick toward balloonTargets to give a
	 * springy trail.
	 */
	public int[][] balloonOffsetSmooth;
	public int[][] balloonTargets;
	
	/**
	 * Point inside a balloon frame where its line ends: horizontally centred, two pixels above the
	 * bottom.
	 */
	public int drawOffsetX, drawOffsetY;
	
	/**
	 * Capped at 9 by addLife.
	 */
	public int lives;
	
	public boolean timerRunning;
	/**
	 * Absolute elapsedTime at which the blink period ends.
	 */
	public long timerEnd;
	
	/**
	 * Cycles 0 to 3 and picks which group of three frames the next spawned balloon uses.
	 */
	public int balloonSlot;
	
	public boolean pushed;
	/**
	 * Direction bits 1, 2, 4 and 8 from type 5 sprites touched this tick; the next update skips
	 * friction on the axis they cover.
	 */
	public int pushFlags;
	
	public boolean balloonsActive;
	
	/**
	 * Kept between 0 and 1000 while in state 1.
	 */
	public short energy;
	
	public long deadTime;

	/**
	 * dashStart bounds state 3 to 1000 ms; cooldownStart blocks a new dash for 250 ms after
	 * endDash.
	 */
	public long dashStart;
	public long cooldownStart;

	/**
	 * Time of the first hit during state 3, or -1 when none is pending.
	 */
	public long breakTime;

	/**
	 * Counts collected sprites of types 8 and 26, in bonus rounds too.
	 */
	public int candyCount;
	
	/**
	 * constructs a new player
	 */	
	public Player2() {

		// The normal frames define frameWidth and frameHeight, which initPosition and the boundary
		// checks in update rely on.
		frames = Sprite.world.macSprites;
		frameWidth = frames[0].width;
		frameHeight = frames[0].height;

		hitHeight = Sprite.world.throwSprites[0].height << 10;
		hitWidth = Sprite.world.throwSprites[0].width << 10;

		// playerState is still 0 here, so this computes the normal collision box.
		initPosition();
		
		int balloonWidth = Game.balloonFrames[0].width;
		int balloonHeight = Game.balloonFrames[0].height;
		
		drawOffsetX = balloonWidth >> 1;
		drawOffsetY = balloonHeight - 2;

		balloonOffsetSmooth = new int[5][2];
		balloonTargets = new int[5][2];

		balloonOffsets = new int[5][];
		// Three slots sit 1.5 balloon heights up and two sit 2 heights up; for a 16x20 balloon,
		// slot 0 rests at (-8, -30) and slot 3 at (-4, -40).
		balloonOffsets[0] = new int[] { -( balloonWidth >> 1 ), -( ( 3 * balloonHeight ) / 2 ) };
		balloonOffsets[1] = new int[] { 0, -( ( 3 * balloonHeight ) / 2 ) };
		balloonOffsets[2] = new int[] { balloonWidth >> 1, -( ( 3 * balloonHeight ) / 2 ) };
		balloonOffsets[3] = new int[] { -( balloonWidth >> 2 ), -( 2 * balloonHeight ) };
		balloonOffsets[4] = new int[] { balloonWidth >> 2, -( 2 * balloonHeight ) };

		wanderRange = DRIFT_RANGE;
		
		frameStart = 0;
		frameEnd = 1;
		
		flags |= 2;
		
		setState( 4 );
		
		// Starts inert; the state 2 recovery in update sets hittable back to true.
		hittable = false;
		active = false;
				
	}
	
	/**
	 * Moves the hit rectangle with the sprite; with hitWidth 20 << 10, boundLeft is x minus 10 <<
	 * 10.
	 */
	public final void setFixedX( int x ) {
		
		super.setFixedX( x );
		
		boundLeft = x - ( hitWidth >> 1 );
		
	}
	
	public final void setFixedY( int y ) {
		
		super.setFixedY( y );
		
		boundTop = y - ( hitHeight >> 1 );
		
	}
	
	/**
	 * Recomputes the drawing layout for the current playerState, so callers change the state first
	 * and then call this.
	 */
	public final void initPosition() {
		
		if( playerState == 3 ) {
		
			balloonOffsetX = 0;
			balloonOffsetY = 0;

			// Centres the smaller throw frame inside the normal frame size; a 24-wide frame with a
			// 16-wide throw frame gives a shift of 4.
			frameShiftX = ( ( frameWidth - Sprite.world.throwSprites[ 0 ].width ) >> 1 );
			frameShiftY = ( ( frameHeight - Sprite.world.throwSprites[ 0 ].height ) >> 1 );

		} else {
			
			originX = -( frameWidth >> 1 );
			originY = -( frameHeight >> 1 );

			// The collision box is the middle third of the frame's width and half of its height,
			// centred.
			boxWidth = ( frameWidth / 3 ) << 10;
			boxHeight = ( frameHeight >> 1 ) << 10;
			
			boxOffsetX = ( ( frameWidth << 10 ) - boxWidth ) >> 1;
			boxOffsetY = ( ( frameHeight << 10 ) - boxHeight ) >> 1;
			
			balloonOffsetX = 5;
			balloonOffsetY = -4;
			frameShiftY = -2;
			
			// Distance from the origin to the box corner, which is half the box; for a 30-wide
			// frame, originX -15 and boxOffsetX 10 << 10 give 5 << 10.
			halfBoxWidth = Math.abs( ( originX << 10 ) + boxOffsetX );
			halfBoxHeight = Math.abs( ( originY << 10 ) + boxOffsetY );
			
			frameShiftX = 0;
			
		}
		
	}
	
	public final void reset() {
		
		// Walking values for the inherited movement fields; startDash and endDash later swap
		// homingSpeed between RUN_SPEED and WALK_SPEED.
		spawnDelay = ACCEL;
		friction = FRICTION;
		homingSpeed = WALK_SPEED;
								
		velX = 0;
		velY = 0;
		driftX = 0;
		targetDriftX = 0;
		driftY = 0;
		targetDriftY = 0;
		
		frames = Sprite.world.macSprites;
		balloonSlot = 0;
		
		// A fresh array of five slots with the first three filled.
		balloons = new Sprite[5];
		for( int i = 0; i < 3; i++ ) {
			spawnBalloon();
		}
		
		energy = 0;
		
		Sprite.world.panelHeight = 0;
				
		canCollide = true;
		timerRunning = false;
		breakTime = -1;
		// Zero lets startDash measure its 250 ms cooldown from time zero.
		cooldownStart = 0;

		candyCount = 0;

	}
	
	/**
	 * Runs once per tick: blink timer, input and friction, super.update, bounds and collisions,
	 * balloon trailing, then per-state logic and frame selection. Several branches return early.
	 */
	public final void update( int keys ) {
		
		if( timerRunning ) {
			
			int speedDiv = 3;
			int remaining;
			// canCollide toggles every third tick, every second tick under 2000 ms left, and every
			// tick under 1000 ms; with 1500 ms left, speedDiv is 2.
			if( ( remaining = ( int ) ( timerEnd - Sprite.world.elapsedTime ) ) < 1000 ) {
				speedDiv = 1;
			} else if( remaining < 2000 ) {
				speedDiv = 2;
			}

			if( tickCount % speedDiv == 0 ) {
				canCollide = !canCollide;
			}
			
			// Expiry forces canCollide back to true so the blink never ends in the off phase.
			if( Sprite.world.elapsedTime > timerEnd ) {
				timerRunning = false;
				canCollide = true;
			}

		}
		
		if( playerState == 0 || playerState == 3 || playerState == 2 ) {
			
			if( playerState == 0 || playerState == 2 ) {
				// Each diagonal flag also appears in one of the vertical lists below, so it
				// accelerates both axes.
				if( GameCanvas.hasFlag( keys, 16 ) || GameCanvas.hasFlag( keys, 4096 ) || GameCanvas.hasFlag( keys, 16384 ) ) {
					velX += ACCEL;
				}
				if( GameCanvas.hasFlag( keys, 8 ) || GameCanvas.hasFlag( keys, 2048 ) || GameCanvas.hasFlag( keys, 8192 ) ) {
					velX -= ACCEL;
				}
			}
			
			// The pushFlags checked here were left by the previous tick's collisions; while a
			// horizontal push is active, friction and the cap are skipped, except in state 3.
			if( ( pushFlags & 1 ) == 0 && ( pushFlags & 2 ) == 0 || playerState == 3 ) {
			
				// Friction applies only with no horizontal key held, and always in state 3; with
				// friction 128, velX 300 becomes 172, then 44, then 0.
				if( playerState == 3 || ( !GameCanvas.hasFlag( keys, 16 ) && !GameCanvas.hasFlag( keys, 8 ) && !GameCanvas.hasFlag( keys, 2048 ) && !GameCanvas.hasFlag( keys, 4096 ) && !GameCanvas.hasFlag( keys, 8192 ) && !GameCanvas.hasFlag( keys, 16384 ) ) ) {
					if( velX > friction ) {
						velX -= friction;
					}
					else if( velX < -friction ) {
						velX += friction;
					}
					else {
						velX = 0;
					}
				}
				
				// homingSpeed is WALK_SPEED normally and RUN_SPEED during state 3.
				if( velX > homingSpeed ) {
					velX = homingSpeed;
				} else if( velX < -homingSpeed ) {
					velX = -homingSpeed;
				}
			
			}
			
			if( playerState == 0 ) {
				if( GameCanvas.hasFlag( keys, 2 ) || GameCanvas.hasFlag( keys, 2048 ) || GameCanvas.hasFlag( keys, 4096 ) ) {
					velY -= ACCEL;
				}
				if( GameCanvas.hasFlag( keys, 4 ) || GameCanvas.hasFlag( keys, 8192 ) || GameCanvas.hasFlag( keys, 16384 ) ) {
					velY += ACCEL;
				}
			}
							
			// State 2 gets neither vertical friction nor the vertical cap.
			if( playerState != 2 && ( ( ( pushFlags & 4 ) == 0 && ( pushFlags & 8 ) == 0 ) || playerState == 3 ) ) {
				
				if( playerState == 3 || ( !GameCanvas.hasFlag( keys, 2 ) && !GameCanvas.hasFlag( keys, 2048 ) && !GameCanvas.hasFlag( keys, 4096 ) && !GameCanvas.hasFlag( keys, 4 ) && !GameCanvas.hasFlag( keys, 8192 ) && !GameCanvas.hasFlag( keys, 16384 ) ) ) {
					if( velY > friction ) {
						velY -= friction;							
					}
					else if( velY < -friction ) {
						velY += friction;
					}
					else {
						velY = 0;
					}
				}
				
				if( velY > homingSpeed ) {
					velY = homingSpeed;
				} else if( velY < -homingSpeed ) {
					velY = -homingSpeed;
				}
						
			}
			
			// Only state 0 can reach this, and startDash may still refuse during its cooldown.
			if( playerState != 2 && GameCanvas.hasFlag( keys, 256 ) && playerState != 3  ) {
				startDash();
			}
			
		}
			
		if( playerState == 0 || playerState == 2 || playerState == 3 ) {
			// moveStep is 1024 in states 2 and 3, 128 in state 0 and 0 otherwise, always scaled by
			// scalePercent, and is set before super.update runs.
			moveStep = ( playerState == 2 || playerState == 3 ) ? GameCanvas.scalePercent( 1024 ) : GameCanvas.scalePercent( 128 );
		} else {
			moveStep = 0;
		}
		
		super.update( keys );
					
		if( playerState == 0 || playerState == 3 || playerState == 2 ) {
			
			// Reaching the top hands control to world state 6; excluding states 6 and 7 makes this
			// fire once, and the return skips the bounds checks.
			if( Sprite.world.bonusRound ) {
				if( Sprite.world.state != 6 && Sprite.world.state != 7 && posY < GameScreen.firstRow * Sprite.world.tileHeight ) {
					timerRunning = false;
					canCollide = true;
					Sprite.world.setState( 6 );
					return;
				}	
			} else if( Sprite.world.state != 6 && Sprite.world.state != 7 && Sprite.world.cameraY == 0 ) {
				if( playerState == 3 ) {
					endDash();
				}
				timerRunning = false;
				canCollide = true;
				Sprite.world.setState( 6 );
				return; 
			}
						
			// Cleared before the bounds and collision checks rebuild them for this tick.
			collided = false;
			pushed = false;
			pushFlags = 0;
		
			// At a map side the x move is undone and the speed is reversed and halved: velX -2048
			// becomes 1024. In state 3 this starts the break timer.
			if( boxX < 0 ) {	
				setFixedX( prevFixedX );
				velX = -( velX >> 1 );
				collided = true;
				if( playerState == 3 ) {
					startBreakTimer();
				}
			} else if( ( ( boxX + boxWidth ) >> 10 ) > Sprite.world.mapWidth ) {
				setFixedX( prevFixedX );
				velX = -( velX >> 1 );
				collided = true;
				if( playerState == 3 ) {
					startBreakTimer();
				}
			}
			
			// The allowed vertical band runs from cameraY + padding down to the bottom of the
			// screen.
			if( posY + originY >= Sprite.world.cameraY + GameScreen.padding ) {
				
				if( posY + originY + frameHeight > Sprite.world.cameraY + Sprite.world.screenHeight ) {				
					
					// While scrolling, the player is nudged up 2 pixels per tick but never above
					// the bottom edge; otherwise it is pinned one pixel past the edge.
					if( Sprite.world.scrollSpeed != 0 ) {
						
						setPosY( posY - 2 );
						
						if( posY + originY + frameHeight <= Sprite.world.cameraY + Sprite.world.screenHeight ) {
							setPosY( Sprite.world.cameraY + Sprite.world.screenHeight - frameHeight - originY );
						}
				
					} else {
						setPosY( Sprite.world.cameraY + Sprite.world.screenHeight - frameHeight - originY + 1 );
					}
					
					// It rebounds only if the halved speed beats the scroll: velY 4096 against
					// scrollSpeed 1024 becomes -2048.
					if( Math.abs( velY >> 1 ) > Math.abs( Sprite.world.scrollSpeed ) ) {
						velY = -( velY >> 1 );
					} else {
						velY = 0;
					}
					
					if( playerState == 3 ) {
						startBreakTimer();
					}
					
				}
				
			} else {

				// State 2 may pass above the top of the band.
				if( playerState != 2 ) {
				
					setPosY( Sprite.world.cameraY + GameScreen.padding - originY );

					// Below the rebound threshold, the player takes on the scroll speed and moves
					// with the camera.
					if( Math.abs( velY >> 1 ) > Math.abs( Sprite.world.scrollSpeed ) ) {
						velY = -( velY >> 1 );
					} else {
						velY = Sprite.world.scrollSpeed;
					}
					
					if( playerState == 3 ) {
						startBreakTimer();
					}
					
				}

			}
			
			// Must follow the flag reset above, because it can set collided again.
			resolveCollisions();
		
			if( balloonsActive ) {
				
				for( int i = 0; i < balloons.length; i++ ) {
					
					if( balloons[ i ] != null ) {
						
						balloons[ i ].update( 0 );
						
						if( !collided ) {
							
							// Balloons are pulled opposite to the motion at four times the
							// velocity; while collided, targets and smoothing are frozen.
							balloonTargets[ i ][ 0 ] = -( velX << 2 );
							balloonTargets[ i ][ 1 ] = -( velY << 2 );
							
							// Only a single push bit matches a case; combined bits keep the
							// velocity-based target.
							if( pushed ) {
								switch( pushFlags ) {
								case 1: balloonTargets[ i ][ 0 ] = -( WALK_SPEED << 2 ); break;
								case 2: balloonTargets[ i ][ 0 ] = ( WALK_SPEED << 2 ); break;
								case 4: balloonTargets[ i ][ 1 ] = -( WALK_SPEED << 2 ); break;
								case 8: balloonTargets[ i ][ 1 ] = ( WALK_SPEED << 2 ); break;
								}
							}
							
							// Fixed step toward the target: a target of -4096 with a step of 512
							// is reached after 8 ticks.
							if( balloonOffsetSmooth[ i ][ 0 ] < balloonTargets[ i ][ 0 ] ) {
								balloonOffsetSmooth[ i ][ 0 ] += GameCanvas.scalePercent( 1 << 9 );
							} else if( balloonOffsetSmooth[ i ][ 0 ] > balloonTargets[ i ][ 0 ] ) {
								balloonOffsetSmooth[ i ][ 0 ] -= GameCanvas.scalePercent( 1 << 9 );
							}
							
							if( balloonOffsetSmooth[ i ][ 1 ] < balloonTargets[ i ][ 1 ] ) {
								balloonOffsetSmooth[ i ][ 1 ] += GameCanvas.scalePercent( 1 << 9 );
							} else if( balloonOffsetSmooth[ i ][ 1 ] > balloonTargets[ i ][ 1 ] ) {
								balloonOffsetSmooth[ i ][ 1 ] -= GameCanvas.scalePercent( 1 << 9 );
							}
							
						}
						
						// Final position is the player position plus the line anchor, the slot's
						// rest offset and the whole-unit part of the lag.
						balloons[ i ].setPosX( posX + balloonOffsetX + balloonOffsets[ i ][ 0 ] + ( balloonOffsetSmooth[ i ][ 0 ] >> 10 ) );
						balloons[ i ].setPosY( posY + balloonOffsetY + balloonOffsets[ i ][ 1 ] + ( balloonOffsetSmooth[ i ][ 1 ] >> 10 ) );
						
						balloons[ i ].resolveCollisions();
						
					}
					
				}
				
				// Losing the last balloon costs a life.
				if( countBalloons() == 0 ) {
					loseLife();
				}
				
			}

		}
		
		if( playerState == 1 ) {
			
			// Drains 5 per tick; releaseKey makes each press add 50 once, so one press every tick
			// nets +45.
			energy -= 5;
			
			if( GameCanvas.hasFlag( keys, 256 ) ) {
				GameCanvas.releaseKey( 256 );
				energy += 50;
			}
			
			if( energy < 0 ) {
				energy = 0;
			} else if( energy > 1000 ) {
				energy = 1000;
			}

		}
		
		if( playerState == 2 ) {
			
			if( !Sprite.world.bonusRound ) {
			
				// State 2 returns to state 0 once above deathY, but only when resolveCollisions
				// returns false.
				if( fixedY < Sprite.world.deathY ) {
					
					// Cleared so the check runs with a fresh collided flag.
					collided = false;
					
					if( !resolveCollisions() ) {
							
						Sprite.world.playerRef = null;
								
						// Balloons snap to their rest offsets before trailing resumes.
						syncBalloons();
						balloonsActive = true;

						driftX = 0;
						targetDriftX = 0;
						driftY = 0;
						targetDriftY = 0;
						velY = 0;
						energy = 0;
						
						hittable = true;
						
						frames = Sprite.world.macSprites;
												
						frameIndex = 1;
							
						playerState = 0;
						canCollide = false;
						setTimer( 3000 );
							
						Sprite newSprite = new Sprite( 14, posX, posY );
						
						Sprite.world.addEntity( newSprite );
						Sprite.world.addSmoke( posX, posY, true );
																											
						// The + binds before << 10, so scrollY is (posY + half the screen height)
						// in fixed point, capped at the map height: posY 100 on a 320-high screen
						// gives 260 << 10.
						Sprite.world.scrollY = Math.min( posY + ( Sprite.world.screenHeight >> 1 ) << 10, Sprite.world.mapHeight << 10 );
						Sprite.world.scrollSpeed = -GameScreen.maxScrollY;
						Sprite.world.setState( 1 );
	
						return;
						
					}
					
				}
							
				// Scores and removes every entity of the listed types in state 0 whose fixedY is
				// greater than the player's.
				for( Sprite node = Sprite.world.entityHead; node != null; node = node.next ) {
					
					if( node.fixedY > fixedY && node.state == 0 && ( ( node.type == 8 ) || ( node.type == 26 ) || ( node.type == 23 ) || ( node.type == 6 ) || ( node.type == 22 ) ) ) {
						
						Sprite.world.addScore( GameScreen.scoreValues[ node.animType ], node );
						
						node.die(); 
						
					} 
					
				} 
				
			}
					
			// Every fifth tick a type 12 sprite appears at a random x across the frame, at posY -
			// originY.
			if( tickCount % 5 == 0 ) {
				Sprite newSprite = new Sprite( 12, posX + originX + GameCanvas.randomPositive( frameWidth ), posY - originY );
				Sprite.world.addEntity( newSprite );
			}
					
		}
		
		if( playerState == 4 ) {
						
			// After 3500 ms the level restarts if lives remain; otherwise the world enters state
			// 5.
			if( Sprite.world.elapsedTime - deadTime > 3500 ) {
				
				playerState = 5;
				
				if( lives > 0 ) {
					Sprite.world.startLevel( Sprite.world.level );
				} else {
					Sprite.world.setState( 5 );
				}
				
				return;
				
			} else if( posY - frameHeight < Sprite.world.cameraY + Sprite.world.screenHeight ) {
			
				// Gravity applies only while the sprite is still above the bottom of the camera
				// view.
				canCollide = true;
				timerRunning = false;
				velY +=  GRAVITY;
			
			}
			
		}
		
		if( playerState == 3 ) {
			
			// State 3 lasts at most 1000 ms, or ends 300 ms after its first hit.
			if( Sprite.world.elapsedTime - dashStart > 1000 || ( breakTime != -1 && Sprite.world.elapsedTime - breakTime > 300 ) ) {
				breakTime = -1;
				endDash();
			}
			
		}
				
		if( playerState == 0 ) {
			
			// Right shows frame 0 and left frame 1; otherwise the frames cycle every 30 ticks.
			if( GameCanvas.hasFlag( keys, 16 ) ) {
				frameIndex = 0;
				return;
			} else if( GameCanvas.hasFlag( keys, 8 ) ) {
				frameIndex = 1;
				return;
			} else if( tickCount % 30 == 0 ) {
				if( ++frameIndex > frameEnd ) {
					frameIndex = frameStart;
					return;
				}
			}
			
		} else if( playerState == 4 ) {
			frameIndex = 2;
		} else if( ( playerState == 2 || playerState == 3 ) && tickCount % animPeriod == 0 ) {						
			// States 2 and 3 cycle through every frame every animPeriod ticks, which is 2 during a
			// dash.
			if( ++frameIndex > frames.length - 1 ) {
				frameIndex = 0;
			}						
		}
				
	}
	
	/**
	 * Keeps the first hit time, so later hits never extend the 300 ms window.
	 */
	public final void startBreakTimer() {
		if( breakTime == -1 ) {
			breakTime = Sprite.world.elapsedTime;
		}
	}
	
	public final boolean resolveCollisions() {
		
		// In state 3 the larger hit rectangle is tested against every hittable entity before the
		// normal collision pass.
		if( playerState == 3 ) {
		
			for( Sprite node = Sprite.world.entityHead; node != null; node = node.next ) {
					
				if( node == this || !node.hittable ) {
					continue;
				}
				
				if( GameCanvas.rectsOverlap( node.boxX, node.boxY, node.boxWidth, node.boxHeight, boundLeft, boundTop, hitWidth, hitHeight ) ) {
					
					if( node.type == 19 ) {
						
						for( int i = 0; i < node.children.length; i++ ) {
							
							Sprite child = node.children[ i ];
							
							if( child != null ) {
								// Each child's flag at that child's own index is cleared before
								// the type 19 node dies.
								child.actionFlags[ i ] = false;
							}
							
						}
						
						node.die();
																
					} else if( node.type == 22 ) {
						node.die();
						GameCanvas.playSound( 6, 1 );
					} else if( node.type == 23 ) {
						bounceFrom( node );
					}
					
					// The reflection happens at most once per tick; type 23 is skipped because
					// bounceFrom already set the velocity.
					if( !collided ) {

						if( ( node.flags & 16 ) != 0 ) {
							if( node.type != 23 ) {
								velX = -( velX >> 1 );
								velY = -( velY >> 1 );
							}
							collided = true;
						}

					}
					
					startBreakTimer();

				}
				
			}
		
		}
		
		// Every state, state 3 included, still runs the inherited collision pass.
		return super.resolveCollisions();
		
	}
	
	/**
	 * Reacts to one contact by the other sprite's type, then checks whether the player has been
	 * pushed out of bounds and whether the contact pops a balloon.
	 */
	public final void onCollide( Sprite other ) {
		
		if( playerState == 2 && !Sprite.world.bonusRound ) { 
			return;
		}
		
		int side;
		
		switch( other.type ) {
			
			case 16:
			case 19:
			case 24:
			case 25:
			case 3:
			case 4:
			case 22:
			
				// Sides 3 and 4 undo the vertical move and sides 1 and 2 the horizontal one; a
				// true actionFlags entry for that side lets the player pass.
				if( ( side = collisionSide( other ) ) == 3 || side == 4 ) {
				
					if( !other.actionFlags[ side ] ) {
						velY = -( velY >> 1 );
						setFixedY( prevFixedY );
					}
					
				} else if( side == 1 || side == 2 ) {
					if( !other.actionFlags[ side ] ) {
						velX = -( velX >> 1 );
						setFixedX( prevFixedX );
					}
				} else if( other.velX > 0 ) {
					// With no side found, a moving object carries the player along at twice its
					// speed, but only when the player is on its leading side.
					if( fixedX > other.fixedX ) {
						setPosX( posX + 2 );
						velX = other.velX << 1;
					}
				} else if( other.velX < 0 ) {
					if( fixedX < other.fixedX ) {
						setPosX( posX - 2 );
						velX = other.velX << 1;
					}
				} else if( other.velY > 0 ) {
					if( fixedY > other.fixedY ) {
						setPosY( posY + 2 );
						velY = other.velY << 1;
					}
				} else if( other.velY < 0 ) {
					if( fixedY < other.fixedY ) {
						setPosY( posY - 2 );
						velY = other.velY << 1;
					}
				} else if( Sprite.world.scrollSpeed == 0 || velY == 0 ) {
					// A still object only undoes the vertical move when the world is not scrolling
					// or the player has no vertical speed.
					setFixedY( prevFixedY );
				}
					
				break;
				
			case 7:
									
				// A type 7 sprite is collectable only after more than 30 ticks, so one just
				// spawned by case 6 is not taken at once.
				if( other.tickCount > 30 ) {
					
					collectPowerup( other );
					
					Sprite.world.addSmoke( other.posX, other.posY, false );
					other.die();
										
					GameCanvas.playSound( 5, 1 );
										
				}
				
				break;
		
			case 6:
				
				Sprite.world.addSmoke( other.posX, other.posY, false );
				
				Sprite newSprite = new Sprite( 7, other.posX, other.posY );
				
				// Rerolls until both speeds are nonzero, so the new sprite always moves on both
				// axes.
				do {
					newSprite.velX = GameCanvas.scalePercent( GameCanvas.nextRandom( 3 ) << 10 );
					newSprite.velY = GameCanvas.scalePercent( GameCanvas.nextRandom( 3 ) << 10 );
				} while( newSprite.velX == 0 || newSprite.velY == 0 );
				
				Sprite.world.addEntity( newSprite );
				
				other.die();
				
				GameCanvas.playSound( 5, 1 );
				
				break;

			case 8:
			case 26:
				
				candyCount++;
				
				if( !Sprite.world.bonusRound ) {
					Sprite.world.addScore( GameScreen.scoreValues[ other.animType ], other );
				}
																				
				other.die();
								
				GameCanvas.playSound( 5, 1 );
				
				break;
				
			case 5:
				
				pushed = true;
				// The direction bit is ORed in so the next update skips friction on that axis;
				// clearing collided keeps the balloons trailing.
				pushFlags |= other.direction;
				collided = false;
				
				// A sixteenth of a unit per tick before scaling, capped at homingSpeed below.
				int push = ACCEL >> 2;
								
				switch( other.direction ) {
				case 1: velX -= push; break;
				case 2: velX += push; break;
				case 4: velY -= push; break;
				case 8: velY += push; break;
				}
				
				if( velX > homingSpeed ) {
					velX = homingSpeed;
				} else if( velX < -homingSpeed ) {
					velX = -homingSpeed;
				}
				
				if( velY > homingSpeed ) {
					velY = homingSpeed;
				} else if( velY < -homingSpeed ) {
					velY = -homingSpeed;
				}
												
				break;
				
			case 15:
								
				other.active = true;
				
				// Overrides the speed on the one axis given by the direction.
				if( other.direction == 2 ) {
					velX = WALK_SPEED;
				} else if( other.direction == 1 ) {
					velX = -WALK_SPEED;
				} else if( other.direction == 4 ) {
					velY = -WALK_SPEED;
				} else if( other.direction == 8 ) {
					velY = WALK_SPEED;
				}
								
				break;
				
			case 23:
				
				bounceFrom( other );
				
				break;
				
		}		
		
		// Being pushed half a frame past the bottom, above the top padding, or more than 2 units
		// outside the map costs a life.
		if( posY + originY + ( frameHeight >> 1 ) > Sprite.world.cameraY + Sprite.world.screenHeight ||
			posY + originY < Sprite.world.cameraY + GameScreen.padding ||
			( ( boxX + boxWidth ) >> 10 ) > Sprite.world.mapWidth + 2 ||
			( boxX >> 10 ) < -2 ) {
			loseLife();
		}
		
		// Sprites with flag bit 8 pop a balloon on contact.
		if( ( other.flags & 8 ) != 0 ) {
			popBalloon();
		}
		
	}
	
	public final void bounceFrom( Sprite bouncer ) {
			
		// Both sprites leave along the line between them in opposite directions, each at its own
		// homingSpeed, and both roll back to their previous positions.
		int angle = GameCanvas.angleBetween( bouncer.fixedX, bouncer.fixedY, fixedX, fixedY );
		
		velX = ( GameCanvas.sinDegrees( angle ) * homingSpeed ) >> 10;
		velY = -( ( GameCanvas.cosDegrees( angle ) * homingSpeed ) >> 10 );
		setFixedX( prevFixedX );
		setFixedY( prevFixedY );
		
		bouncer.velX = -( ( GameCanvas.sinDegrees( angle ) * bouncer.homingSpeed ) >> 10 );
		bouncer.velY = ( GameCanvas.cosDegrees( angle ) * bouncer.homingSpeed ) >> 10;
		bouncer.setFixedX( bouncer.prevFixedX );
		bouncer.setFixedY( bouncer.prevFixedY );
		bouncer.homing = false;
		
		bouncer.frameIndex = bouncer.frameEnd;
		bouncer.spawnTime = Sprite.world.elapsedTime;
		
		if( playerState == 3 ) {

			// During state 3, the first hit marks the bouncer as firing and spawns a type 14
			// sprite; a second hit scores it and removes it.
			if( bouncer.firing ) {
				
				Sprite.world.addScore( GameScreen.scoreValues[ bouncer.animType ], bouncer );
				
				bouncer.die();

			} else {
				
				Sprite.world.addSmoke( bouncer.posX, bouncer.posY, false );
				
				Sprite newSprite = new Sprite( 14, bouncer.posX, bouncer.posY );
												
				Sprite.world.addEntity( newSprite );
				
				bouncer.firing = true;
				
			}
			
			startBreakTimer();
			
		}
		
	}
	
	public final void popBalloon() {
		
		// Does nothing during the blink period or state 3, and the 3000 ms timer then prevents
		// another pop right away.
		if( !timerRunning && playerState != 3 ) {

			// Removes only the lowest-index balloon present.
			for( int i = 0; i < 5; i++ ) {
			
				if( balloons[ i ] != null ) {				
					removeBalloon( balloons[ i ], true );
					break;
				}
				
			}

			setTimer( 3000 );

		}
		
	}
	
	public final void draw( Graphics graphics, int offsetX, int offsetY ) {
				
		// frameShift keeps the state 3 frames centred on the normal frame.
		super.draw( graphics, offsetX + frameShiftX, offsetY + frameShiftY );
		
		if( balloonsActive ) {
			
			for( int i = 0; i < balloons.length; i++ ) {
				
				if( balloons[ i ] == null ) {
					continue;
				}

				// Each line runs from the anchor, including drift, to the balloon's line point, in
				// colour 0.
				GameCanvas.setColor( graphics, 0 );
				graphics.drawLine( posX + ( driftX >> 10 ) + balloonOffsetX + offsetX, posY + balloonOffsetY + offsetY + ( driftY >> 10 ), balloons[ i ].posX + ( balloons[ i ].driftX >> 10 ) + balloons[ i ].originX + drawOffsetX + offsetX, balloons[ i ].posY + ( balloons[ i ].driftY >> 10 ) + balloons[ i ].originY + drawOffsetY + offsetY );
									
			}
			
		}
						
	}
	
	public final void addLife() {
		
		if( lives < 9 ) {
			lives++;
		}
		
	}
	
	public final void spawnBalloon() {
				
		// Fills the first empty slot; with all five slots full, nothing happens.
		for( int i = 0; i < balloons.length; i++ ) {
			
			if( balloons[ i ] == null ) {
				
				balloons[ i ] = new Sprite( 2, 0, 0 );
				// balloonSlot 0 to 3 gives frame groups starting at 0, 3, 6 and 9.
				balloons[ i ].frameIndex = balloonSlot * 3;
				balloons[ i ].frameStart = balloons[ i ].frameIndex;
				balloons[ i ].frameEnd = balloons[ i ].frameIndex + 2;
				
				if( balloons[ i ].frameIndex == balloons[ i ].frameStart ) {
					// alternateFrame starts the idle animation at a random frame after frameStart.
					balloons[ i ].alternateFrame = balloons[ i ].frameStart + 1 + GameCanvas.randomPositive( 2 );
				}
				
				if( ++balloonSlot > 3 ) {
					balloonSlot = 0;
				}
								
				balloons[ i ].slotIndex = i;							
							
				break;
				
			}
			
		}
				
	}
	
	/**
	 * Also used by loseLife with playSound false, which skips both the sound and the slot 1
	 * refill.
	 */
	public final void removeBalloon( Sprite balloon, boolean playSound ) {
		
		Sprite.world.addSmoke( balloon.posX, balloon.posY, true );
		balloon.die();
		balloons[ balloon.slotIndex ] = null;
		
		if( playSound ) {
		
			// A popped slot 1 is refilled from the lowest-index remaining balloon, so the middle
			// slot stays occupied.
			if( balloon.slotIndex == 1 ) {
				
				for( int i = 0; i < 5; i++ ) {
					if( balloons[ i ] != null ) {
						balloons[ 1 ] = balloons[ i ];
						balloons[ i ].slotIndex = 1;
						balloons[ i ] = null;
						break;
					}
				}
								
			}

			GameCanvas.playSound( 4, 1 );	
			
		}
		
	}
	
	/**
	 * Places balloons at their rest offsets, without the lag offset used in update.
	 */
	public final void syncBalloons() {
				
		for( int i = 0; i < 5; i++ ) {
			
			if( balloons[ i ] != null ) {	
				balloons[ i ].setPosX( posX + balloonOffsetX + balloonOffsets[ i ][ 0 ] );
				balloons[ i ].setPosY( posY + balloonOffsetY + balloonOffsets[ i ][ 1 ] );
			}
			
		}		
		
	}
	
	public final int countBalloons() {
		
		// Null-safe, so this works before reset has allocated the array.
		if( balloons == null ) {
			return 0;
		}
		
		int count = 0;
		
		for( int i = 0; i < balloons.length; i++ ) {
			
			if( balloons[ i ] != null ) {
				count++;
			}
			
		}
		
		return count;
		
	}
	
	public final void loseLife() {
		
		// Repeated calls while already dying are ignored.
		if( playerState == 4 ) {
			return;
		}
		
		// Ending the dash first restores the normal frames and walking speed.
		if( playerState == 3 ) {
			endDash();
		}
		
		for( int i = 0; i < 5; i++ ) {
			if( balloons[ i ] != null ) {
				removeBalloon( balloons[ i ], false );
			}
		}
			
		if( lives > 0 ) {
			lives--;
		}
				
		timerRunning = false;
		
		canCollide = true;
		
		// Stops the world scroll and starts an upward hop with no sideways motion.
		Sprite.world.scrollSpeed = 0;
		velY = DEATH_JUMP_SPEED;
		velX = 0;
		
		balloonsActive = false;
		
		frameIndex = 2;	
		// update now runs the state 4 fall and acts once 3500 ms have passed since deadTime.
		playerState = 4;
		deadTime = Sprite.world.elapsedTime;

		GameCanvas.playSound( 7, 1 );
		
	}
	
	/**
	 * Replaces any running timer with a new absolute end time.
	 */
	public final void setTimer( int duration ) {
		timerRunning = true;
		timerEnd = Sprite.world.elapsedTime + duration;
	}
	
	public final void startDash() {
		
		// Refused within 250 ms of the last endDash.
		if( Sprite.world.elapsedTime - cooldownStart < 250 ) {
			return;
		}
		
		frames = Sprite.world.throwSprites;
		animPeriod = 2;
		homingSpeed = RUN_SPEED;
		canCollide = true;
		playerState = 3;
		driftX = 0;
		targetDriftX = 0;
		driftY = 0;
		targetDriftY = 0;
		// playerState is already 3, so initPosition takes the throw branch.
		initPosition();
								
		// Reads the global key state: a held key sets the direction, otherwise the current sign is
		// kept at full RUN_SPEED, and zero speed on an axis stays zero. For example, velX -300
		// with no key held becomes -RUN_SPEED.
		if( GameCanvas.hasFlag( GameCanvas.keyState, 16 ) ) {				
			velX = RUN_SPEED;
		} else if( GameCanvas.hasFlag( GameCanvas.keyState, 8 ) ) {
			velX = -RUN_SPEED;
		} else if( velX > 0 ) {
			velX = RUN_SPEED;
		} else if( velX < 0 ) {
			velX = -RUN_SPEED;
		}
		
		if( GameCanvas.hasFlag( GameCanvas.keyState, 4 ) ) {				
			velY = RUN_SPEED;
		} else if( GameCanvas.hasFlag( GameCanvas.keyState, 2 ) ) {
			velY = -RUN_SPEED;
		} else if( velY > 0 ) {
			velY = RUN_SPEED;
		} else if( velY < 0 ) {
			velY = -RUN_SPEED;
		}
		
		dashStart = Sprite.world.elapsedTime;
		
	}
	
	public final void endDash() {
		
		// Undoes startDash and starts the cooldown; initPosition runs after the state change so
		// the normal box is rebuilt.
		playerState = 0;
		frameIndex = 1;				
		frames = Sprite.world.macSprites;
		animPeriod = 30;
		homingSpeed = WALK_SPEED;
		cooldownStart = Sprite.world.elapsedTime;
						
		driftX = 0;
		targetDriftX = 0;
		driftY = 0;
		targetDriftY = 0;
		initPosition();
		
	}
	
	public final void collectPowerup( Sprite powerup ) { 
		
		// Powerup frame 0 adds a balloon, 1 starts a 15 s timer, 2 adds a life or scores when
		// already at 9, 3 scores; any other frame does nothing.
		switch( powerup.frameIndex ) {
		
			case 0:
				spawnBalloon();
				break;
							
			case 1:
				
				setTimer( 15000 );
				
				break;
								
			case 2:

				if( lives < 9 ) { 
					addLife();
				} else {
					Sprite.world.addScore( GameScreen.scoreValues[ powerup.animType ], powerup );
				}
				
				break;
				
			case 3:
				Sprite.world.addScore( GameScreen.scoreValues[ powerup.animType ], powerup );
				break;
				
		}
		
	}
	
}
