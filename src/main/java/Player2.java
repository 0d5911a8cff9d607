import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
	
	public static final int WALK_SPEED = GameCanvas.scalePercent( 3 << 10 );
	public static final int ACCEL = GameCanvas.scalePercent( ( 1 << 10 ) >> 2 );
	public static final int FRICTION = GameCanvas.scalePercent( ( 1 << 10 ) >> 3 );
	public static final int RUN_SPEED = GameCanvas.scalePercent( 5 << 10 );
	public static final int START_FRAME = GameCanvas.scalePercent( 4 );
	public static final int BRAKE_SPEED = GameCanvas.scalePercent( -3 << 10 );
	public static final int MAX_BRAKE_SPEED = GameCanvas.scalePercent( -6 << 10 );

	public int state2;
	
	public int shellOffsetX, shellOffsetY;
	
	public int originX2, originY2;
	
	public int boundLeft, boundTop;
	
	public int hitWidth, hitHeight;
	
	public Sprite[] shells;
	public int[][] shellOffsets;

	public int[][] shellOffsetSmooth;
	public int[][] shellTargets;
	
	public int drawOffsetX, drawOffsetY;
	
	public int ammo;
	
	public boolean timerRunning;
	public long timerEnd;
	
	public int shellSlot;
	
	public boolean pushed;
	public int pushFlags;
	
	public boolean shellsActive;
	
	public short energy;
	
	public long deadTime;

	public long dashStart;
	public long cooldownStart;

	public long breakTime;

	public int kills;
	
	/**
	 * constructs a new player
	 */	
	public Player2() {

		frames = Sprite.world.macSprites;
		frameWidth = frames[0].width;
		frameHeight = frames[0].height;

		hitHeight = Sprite.world.throwSprites[0].height << 10;
		hitWidth = Sprite.world.throwSprites[0].width << 10;

		initPosition();
		
		int c1 = Game.balloonFrames[0].width;
		int d1 = Game.balloonFrames[0].height;
		
		drawOffsetX = c1 >> 1;
		drawOffsetY = d1 - 2;

		shellOffsetSmooth = new int[5][2];
		shellTargets = new int[5][2];

		shellOffsets = new int[5][];
		shellOffsets[0] = new int[] { -( c1 >> 1 ), -( ( 3 * d1 ) / 2 ) };
		shellOffsets[1] = new int[] { 0, -( ( 3 * d1 ) / 2 ) };
		shellOffsets[2] = new int[] { c1 >> 1, -( ( 3 * d1 ) / 2 ) };
		shellOffsets[3] = new int[] { -( c1 >> 2 ), -( 2 * d1 ) };
		shellOffsets[4] = new int[] { c1 >> 2, -( 2 * d1 ) };

		wanderRange = START_FRAME;
		
		frameStart = 0;
		frameEnd = 1;
		
		flags |= 2;
		
		setState( 4 );
		
		hittable = false;
		active = false;
				
	}
	
	public final void setFixedX( int x ) {
		
		super.setFixedX( x );
		
		boundLeft = x - ( hitWidth >> 1 );
		
	}
	
	public final void setFixedY( int y ) {
		
		super.setFixedY( y );
		
		boundTop = y - ( hitHeight >> 1 );
		
	}
	
	public final void initPosition() {
		
		if( state2 == 3 ) {
		
			shellOffsetX = 0;
			shellOffsetY = 0;

			originX2 = ( ( frameWidth - Sprite.world.throwSprites[ 0 ].width ) >> 1 );
			originY2 = ( ( frameHeight - Sprite.world.throwSprites[ 0 ].height ) >> 1 );

		} else {
			
			originX = -( frameWidth >> 1 );
			originY = -( frameHeight >> 1 );

			boxWidth = ( frameWidth / 3 ) << 10;
			boxHeight = ( frameHeight >> 1 ) << 10;
			
			boxOffsetX = ( ( frameWidth << 10 ) - boxWidth ) >> 1;
			boxOffsetY = ( ( frameHeight << 10 ) - boxHeight ) >> 1;
			
			shellOffsetX = 5;
			shellOffsetY = -4;
			originY2 = -2;
			
			halfBoxWidth = Math.abs( ( originX << 10 ) + boxOffsetX );
			halfBoxHeight = Math.abs( ( originY << 10 ) + boxOffsetY );
			
			originX2 = 0;
			
		}
		
	}
	
	public final void reset() {
		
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
		shellSlot = 0;
		
		shells = new Sprite[5];
		for( int i = 0; i < 3; i++ ) {
			spawnShell();
		}
		
		energy = 0;
		
		Sprite.world.panelHeight = 0;
				
		canCollide = true;
		timerRunning = false;
		breakTime = -1;
		cooldownStart = 0;

		kills = 0;

	}
	
	public final void update( int keys ) {
		
		if( timerRunning ) {
			
			int speedDiv = 3;
			int remaining;
			if( ( remaining = ( int ) ( timerEnd - Sprite.world.elapsedTime ) ) < 1000 ) {
				speedDiv = 1;
			} else if( remaining < 2000 ) {
				speedDiv = 2;
			}

			if( tickCount % speedDiv == 0 ) {
				canCollide = !canCollide;
			}
			
			if( Sprite.world.elapsedTime > timerEnd ) {
				timerRunning = false;
				canCollide = true;
			}

		}
		
		if( state2 == 0 || state2 == 3 || state2 == 2 ) {
			
			if( state2 == 0 || state2 == 2 ) {
				if( GameCanvas.hasFlag( keys, 16 ) || GameCanvas.hasFlag( keys, 4096 ) || GameCanvas.hasFlag( keys, 16384 ) ) {
					velX += ACCEL;
				}
				if( GameCanvas.hasFlag( keys, 8 ) || GameCanvas.hasFlag( keys, 2048 ) || GameCanvas.hasFlag( keys, 8192 ) ) {
					velX -= ACCEL;
				}
			}
			
			if( ( pushFlags & 1 ) == 0 && ( pushFlags & 2 ) == 0 || state2 == 3 ) {
			
				if( state2 == 3 || ( !GameCanvas.hasFlag( keys, 16 ) && !GameCanvas.hasFlag( keys, 8 ) && !GameCanvas.hasFlag( keys, 2048 ) && !GameCanvas.hasFlag( keys, 4096 ) && !GameCanvas.hasFlag( keys, 8192 ) && !GameCanvas.hasFlag( keys, 16384 ) ) ) {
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
				
				if( velX > homingSpeed ) {
					velX = homingSpeed;
				} else if( velX < -homingSpeed ) {
					velX = -homingSpeed;
				}
			
			}
			
			if( state2 == 0 ) {
				if( GameCanvas.hasFlag( keys, 2 ) || GameCanvas.hasFlag( keys, 2048 ) || GameCanvas.hasFlag( keys, 4096 ) ) {
					velY -= ACCEL;
				}
				if( GameCanvas.hasFlag( keys, 4 ) || GameCanvas.hasFlag( keys, 8192 ) || GameCanvas.hasFlag( keys, 16384 ) ) {
					velY += ACCEL;
				}
			}
							
			if( state2 != 2 && ( ( ( pushFlags & 4 ) == 0 && ( pushFlags & 8 ) == 0 ) || state2 == 3 ) ) {
				
				if( state2 == 3 || ( !GameCanvas.hasFlag( keys, 2 ) && !GameCanvas.hasFlag( keys, 2048 ) && !GameCanvas.hasFlag( keys, 4096 ) && !GameCanvas.hasFlag( keys, 4 ) && !GameCanvas.hasFlag( keys, 8192 ) && !GameCanvas.hasFlag( keys, 16384 ) ) ) {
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
			
			if( state2 != 2 && GameCanvas.hasFlag( keys, 256 ) && state2 != 3  ) {
				startDash();
			}
			
		}
			
		if( state2 == 0 || state2 == 2 || state2 == 3 ) {
			moveStep = ( state2 == 2 || state2 == 3 ) ? GameCanvas.scalePercent( 1024 ) : GameCanvas.scalePercent( 128 );
		} else {
			moveStep = 0;
		}
		
		super.update( keys );
					
		if( state2 == 0 || state2 == 3 || state2 == 2 ) {
			
			if( Sprite.world.bonusRound ) {
				if( Sprite.world.state != 6 && Sprite.world.state != 7 && posY < GameScreen.firstRow * Sprite.world.tileHeight ) {
					timerRunning = false;
					canCollide = true;
					Sprite.world.setState( 6 );
					return;
				}	
			} else if( Sprite.world.state != 6 && Sprite.world.state != 7 && Sprite.world.cameraY == 0 ) {
				if( state2 == 3 ) {
					endDash();
				}
				timerRunning = false;
				canCollide = true;
				Sprite.world.setState( 6 );
				return; 
			}
						
			collided = false;
			pushed = false;
			pushFlags = 0;
		
			if( boxX < 0 ) {	
				setFixedX( prevFixedX );
				velX = -( velX >> 1 );
				collided = true;
				if( state2 == 3 ) {
					startBreakTimer();
				}
			} else if( ( ( boxX + boxWidth ) >> 10 ) > Sprite.world.mapWidth ) {
				setFixedX( prevFixedX );
				velX = -( velX >> 1 );
				collided = true;
				if( state2 == 3 ) {
					startBreakTimer();
				}
			}
			
			if( posY + originY >= Sprite.world.cameraY + GameScreen.padding ) {
				
				if( posY + originY + frameHeight > Sprite.world.cameraY + Sprite.world.screenHeight ) {				
					
					if( Sprite.world.scrollSpeed != 0 ) {
						
						setPosY( posY - 2 );
						
						if( posY + originY + frameHeight <= Sprite.world.cameraY + Sprite.world.screenHeight ) {
							setPosY( Sprite.world.cameraY + Sprite.world.screenHeight - frameHeight - originY );
						}
				
					} else {
						setPosY( Sprite.world.cameraY + Sprite.world.screenHeight - frameHeight - originY + 1 );
					}
					
					if( Math.abs( velY >> 1 ) > Math.abs( Sprite.world.scrollSpeed ) ) {
						velY = -( velY >> 1 );
					} else {
						velY = 0;
					}
					
					if( state2 == 3 ) {
						startBreakTimer();
					}
					
				}
				
			} else {

				if( state2 != 2 ) {
				
					setPosY( Sprite.world.cameraY + GameScreen.padding - originY );

					if( Math.abs( velY >> 1 ) > Math.abs( Sprite.world.scrollSpeed ) ) {
						velY = -( velY >> 1 );
					} else {
						velY = Sprite.world.scrollSpeed;
					}
					
					if( state2 == 3 ) {
						startBreakTimer();
					}
					
				}

			}
			
			resolveCollisions();
		
			if( shellsActive ) {
				
				for( int i = 0; i < shells.length; i++ ) {
					
					if( shells[ i ] != null ) {
						
						shells[ i ].update( 0 );
						
						if( !collided ) {
							
							shellTargets[ i ][ 0 ] = -( velX << 2 );
							shellTargets[ i ][ 1 ] = -( velY << 2 );
							
							if( pushed ) {
								switch( pushFlags ) {
								case 1: shellTargets[ i ][ 0 ] = -( WALK_SPEED << 2 ); break;
								case 2: shellTargets[ i ][ 0 ] = ( WALK_SPEED << 2 ); break;
								case 4: shellTargets[ i ][ 1 ] = -( WALK_SPEED << 2 ); break;
								case 8: shellTargets[ i ][ 1 ] = ( WALK_SPEED << 2 ); break;
								}
							}
							
							if( shellOffsetSmooth[ i ][ 0 ] < shellTargets[ i ][ 0 ] ) {
								shellOffsetSmooth[ i ][ 0 ] += GameCanvas.scalePercent( 1 << 9 );
							} else if( shellOffsetSmooth[ i ][ 0 ] > shellTargets[ i ][ 0 ] ) {
								shellOffsetSmooth[ i ][ 0 ] -= GameCanvas.scalePercent( 1 << 9 );
							}
							
							if( shellOffsetSmooth[ i ][ 1 ] < shellTargets[ i ][ 1 ] ) {
								shellOffsetSmooth[ i ][ 1 ] += GameCanvas.scalePercent( 1 << 9 );
							} else if( shellOffsetSmooth[ i ][ 1 ] > shellTargets[ i ][ 1 ] ) {
								shellOffsetSmooth[ i ][ 1 ] -= GameCanvas.scalePercent( 1 << 9 );
							}
							
						}
						
						shells[ i ].setPosX( posX + shellOffsetX + shellOffsets[ i ][ 0 ] + ( shellOffsetSmooth[ i ][ 0 ] >> 10 ) );
						shells[ i ].setPosY( posY + shellOffsetY + shellOffsets[ i ][ 1 ] + ( shellOffsetSmooth[ i ][ 1 ] >> 10 ) );
						
						shells[ i ].resolveCollisions();
						
					}
					
				}
				
				if( countShells() == 0 ) {
					die2();
				}
				
			}

		}
		
		if( state2 == 1 ) {
			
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
		
		if( state2 == 2 ) {
			
			if( !Sprite.world.bonusRound ) {
			
				if( fixedY < Sprite.world.deathY ) {
					
					collided = false;
					
					if( !resolveCollisions() ) {
							
						Sprite.world.playerRef = null;
								
						syncShells();
						shellsActive = true;

						driftX = 0;
						targetDriftX = 0;
						driftY = 0;
						targetDriftY = 0;
						velY = 0;
						energy = 0;
						
						hittable = true;
						
						frames = Sprite.world.macSprites;
												
						frameIndex = 1;
							
						state2 = 0;
						canCollide = false;
						setTimer( 3000 );
							
						Sprite newSprite = new Sprite( 14, posX, posY );
						
						Sprite.world.addEntity( newSprite );
						Sprite.world.addFrame( posX, posY, true );
																											
						Sprite.world.scrollY = Math.min( posY + ( Sprite.world.screenHeight >> 1 ) << 10, Sprite.world.mapHeight << 10 );
						Sprite.world.scrollSpeed = -GameScreen.maxScrollY;
						Sprite.world.setState( 1 );
	
						return;
						
					}
					
				}
							
				for( Sprite node = Sprite.world.entityHead; node != null; node = node.next ) {
					
					if( node.fixedY > fixedY && node.state == 0 && ( ( node.type == 8 ) || ( node.type == 26 ) || ( node.type == 23 ) || ( node.type == 6 ) || ( node.type == 22 ) ) ) {
						
						Sprite.world.addScore( GameScreen.scoreValues[ node.animType ], node );
						
						node.die(); 
						
					} 
					
				} 
				
			}
					
			if( tickCount % 5 == 0 ) {
				Sprite newSprite = new Sprite( 12, posX + originX + GameCanvas.randomPositive( frameWidth ), posY - originY );
				Sprite.world.addEntity( newSprite );
			}
					
		}
		
		if( state2 == 4 ) {
						
			if( Sprite.world.elapsedTime - deadTime > 3500 ) {
				
				state2 = 5;
				
				if( ammo > 0 ) {
					Sprite.world.startLevel( Sprite.world.level );
				} else {
					Sprite.world.setState( 5 );
				}
				
				return;
				
			} else if( posY - frameHeight < Sprite.world.cameraY + Sprite.world.screenHeight ) {
			
				canCollide = true;
				timerRunning = false;
				velY +=  GRAVITY;
			
			}
			
		}
		
		if( state2 == 3 ) {
			
			if( Sprite.world.elapsedTime - dashStart > 1000 || ( breakTime != -1 && Sprite.world.elapsedTime - breakTime > 300 ) ) {
				breakTime = -1;
				endDash();
			}
			
		}
				
		if( state2 == 0 ) {
			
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
			
		} else if( state2 == 4 ) {
			frameIndex = 2;
		} else if( ( state2 == 2 || state2 == 3 ) && tickCount % animPeriod == 0 ) {						
			if( ++frameIndex > frames.length - 1 ) {
				frameIndex = 0;
			}						
		}
				
	}
	
	public final void startBreakTimer() {
		if( breakTime == -1 ) {
			breakTime = Sprite.world.elapsedTime;
		}
	}
	
	public final boolean resolveCollisions() {
		
		if( state2 == 3 ) {
		
			for( Sprite node = Sprite.world.entityHead; node != null; node = node.next ) {
					
				if( node == this || !node.hittable ) {
					continue;
				}
				
				if( GameCanvas.rectsOverlap( node.boxX, node.boxY, node.boxWidth, node.boxHeight, boundLeft, boundTop, hitWidth, hitHeight ) ) {
					
					if( node.type == 19 ) {
						
						for( int i = 0; i < node.children.length; i++ ) {
							
							Sprite child = node.children[ i ];
							
							if( child != null ) {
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
		
		return super.resolveCollisions();
		
	}
	
	public final void onCollide( Sprite other ) {
		
		if( state2 == 2 && !Sprite.world.bonusRound ) { 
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
					setFixedY( prevFixedY );
				}
					
				break;
				
			case 7:
									
				if( other.tickCount > 30 ) {
					
					updateShellState( other );
					
					Sprite.world.addFrame( other.posX, other.posY, false );
					other.die();
										
					GameCanvas.playSound( 5, 1 );
										
				}
				
				break;
		
			case 6:
				
				Sprite.world.addFrame( other.posX, other.posY, false );
				
				Sprite newSprite = new Sprite( 7, other.posX, other.posY );
				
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
				
				kills++;
				
				if( !Sprite.world.bonusRound ) {
					Sprite.world.addScore( GameScreen.scoreValues[ other.animType ], other );
				}
																				
				other.die();
								
				GameCanvas.playSound( 5, 1 );
				
				break;
				
			case 5:
				
				pushed = true;
				pushFlags |= other.direction;
				collided = false;
				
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
		
		if( posY + originY + ( frameHeight >> 1 ) > Sprite.world.cameraY + Sprite.world.screenHeight ||
			posY + originY < Sprite.world.cameraY + GameScreen.padding ||
			( ( boxX + boxWidth ) >> 10 ) > Sprite.world.mapWidth + 2 ||
			( boxX >> 10 ) < -2 ) {
			die2();
		}
		
		if( ( other.flags & 8 ) != 0 ) {
			fireShell();
		}
		
	}
	
	public final void bounceFrom( Sprite shell ) {
			
		int angle = GameCanvas.angleBetween( shell.fixedX, shell.fixedY, fixedX, fixedY );
		
		velX = ( GameCanvas.sinDegrees( angle ) * homingSpeed ) >> 10;
		velY = -( ( GameCanvas.cosDegrees( angle ) * homingSpeed ) >> 10 );
		setFixedX( prevFixedX );
		setFixedY( prevFixedY );
		
		shell.velX = -( ( GameCanvas.sinDegrees( angle ) * shell.homingSpeed ) >> 10 );
		shell.velY = ( GameCanvas.cosDegrees( angle ) * shell.homingSpeed ) >> 10;
		shell.setFixedX( shell.prevFixedX );
		shell.setFixedY( shell.prevFixedY );
		shell.homing = false;
		
		shell.frameIndex = shell.frameEnd;
		shell.spawnTime = Sprite.world.elapsedTime;
		
		if( state2 == 3 ) {

			if( shell.firing ) {
				
				Sprite.world.addScore( GameScreen.scoreValues[ shell.animType ], shell );
				
				shell.die();

			} else {
				
				Sprite.world.addFrame( shell.posX, shell.posY, false );
				
				Sprite newSprite = new Sprite( 14, shell.posX, shell.posY );
												
				Sprite.world.addEntity( newSprite );
				
				shell.firing = true;
				
			}
			
			startBreakTimer();
			
		}
		
	}
	
	public final void fireShell() {
		
		if( !timerRunning && state2 != 3 ) {

			for( int i = 0; i < 5; i++ ) {
			
				if( shells[ i ] != null ) {				
					removeShell( shells[ i ], true );
					break;
				}
				
			}

			setTimer( 3000 );

		}
		
	}
	
	public final void draw( Graphics graphics, int offsetX, int offsetY ) {
				
		super.draw( graphics, offsetX + originX2, offsetY + originY2 );
		
		if( shellsActive ) {
			
			for( int i = 0; i < shells.length; i++ ) {
				
				if( shells[ i ] == null ) {
					continue;
				}

				GameCanvas.setColor( graphics, 0 );
				graphics.drawLine( posX + ( driftX >> 10 ) + shellOffsetX + offsetX, posY + shellOffsetY + offsetY + ( driftY >> 10 ), shells[ i ].posX + ( shells[ i ].driftX >> 10 ) + shells[ i ].originX + drawOffsetX + offsetX, shells[ i ].posY + ( shells[ i ].driftY >> 10 ) + shells[ i ].originY + drawOffsetY + offsetY );
									
			}
			
		}
						
	}
	
	public final void addAmmo() {
		
		if( ammo < 9 ) {
			ammo++;
		}
		
	}
	
	public final void spawnShell() {
				
		for( int i = 0; i < shells.length; i++ ) {
			
			if( shells[ i ] == null ) {
				
				shells[ i ] = new Sprite( 2, 0, 0 );
				shells[ i ].frameIndex = shellSlot * 3;
				shells[ i ].frameStart = shells[ i ].frameIndex;
				shells[ i ].frameEnd = shells[ i ].frameIndex + 2;
				
				if( shells[ i ].frameIndex == shells[ i ].frameStart ) {
					shells[ i ].alternateFrame = shells[ i ].frameStart + 1 + GameCanvas.randomPositive( 2 );
				}
				
				if( ++shellSlot > 3 ) {
					shellSlot = 0;
				}
								
				shells[ i ].spareCounter = i;							
							
				break;
				
			}
			
		}
				
	}
	
	public final void removeShell( Sprite shell, boolean playSound ) {
		
		Sprite.world.addFrame( shell.posX, shell.posY, true );
		shell.die();
		shells[ shell.spareCounter ] = null;
		
		if( playSound ) {
		
			if( shell.spareCounter == 1 ) {
				
				for( int i = 0; i < 5; i++ ) {
					if( shells[ i ] != null ) {
						shells[ 1 ] = shells[ i ];
						shells[ i ].spareCounter = 1;
						shells[ i ] = null;
						break;
					}
				}
								
			}

			GameCanvas.playSound( 4, 1 );	
			
		}
		
	}
	
	public final void syncShells() {
				
		for( int i = 0; i < 5; i++ ) {
			
			if( shells[ i ] != null ) {	
				shells[ i ].setPosX( posX + shellOffsetX + shellOffsets[ i ][ 0 ] );
				shells[ i ].setPosY( posY + shellOffsetY + shellOffsets[ i ][ 1 ] );
			}
			
		}		
		
	}
	
	public final int countShells() {
		
		if( shells == null ) {
			return 0;
		}
		
		int count = 0;
		
		for( int i = 0; i < shells.length; i++ ) {
			
			if( shells[ i ] != null ) {
				count++;
			}
			
		}
		
		return count;
		
	}
	
	public final void die2() {
		
		if( state2 == 4 ) {
			return;
		}
		
		if( state2 == 3 ) {
			endDash();
		}
		
		for( int i = 0; i < 5; i++ ) {
			if( shells[ i ] != null ) {
				removeShell( shells[ i ], false );
			}
		}
			
		if( ammo > 0 ) {
			ammo--;
		}
				
		timerRunning = false;
		
		canCollide = true;
		
		Sprite.world.scrollSpeed = 0;
		velY = BRAKE_SPEED;
		velX = 0;
		
		shellsActive = false;
		
		frameIndex = 2;	
		state2 = 4;
		deadTime = Sprite.world.elapsedTime;

		GameCanvas.playSound( 7, 1 );
		
	}
	
	public final void setTimer( int ticks ) {
		timerRunning = true;
		timerEnd = Sprite.world.elapsedTime + ticks;
	}
	
	public final void startDash() {
		
		if( Sprite.world.elapsedTime - cooldownStart < 250 ) {
			return;
		}
		
		frames = Sprite.world.throwSprites;
		animPeriod = 2;
		homingSpeed = RUN_SPEED;
		canCollide = true;
		state2 = 3;
		driftX = 0;
		targetDriftX = 0;
		driftY = 0;
		targetDriftY = 0;
		initPosition();
								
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
		
		state2 = 0;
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
	
	public final void updateShellState( Sprite shell ) { 
		
		switch( shell.frameIndex ) {
		
			case 0:
				spawnShell();
				break;
							
			case 1:
				
				setTimer( 15000 );
				
				break;
								
			case 2:

				if( ammo < 9 ) { 
					addAmmo();
				} else {
					Sprite.world.addScore( GameScreen.scoreValues[ shell.animType ], shell );
				}
				
				break;
				
			case 3:
				Sprite.world.addScore( GameScreen.scoreValues[ shell.animType ], shell );
				break;
				
		}
		
	}
	
}
