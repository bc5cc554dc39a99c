/*
 * Models every object on a level screen (player, monsters, shots, pickups, doors, buttons and goal
 * tiles) as one Sprite whose kind field picks its behavior. The constructor unpacks a two-byte map
 * record into kind, position, size, image offsets and the kind's slots in props. The main loop is
 * expected to call tick on each object so shots fly and monsters think, command for the player's
 * input, and render to draw. Collisions go through overlaps, and the touched object's interact
 * applies the effect while the other object is passed in as the caller. All of them share the
 * static game reference and the static alerted flag, and they read and change its object list,
 * tile map, images and userInfo flags.
 */
package MB1;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.Main;

public class Sprite
{  int x,y;
   /**
    * Used both as the direction of travel and as the column group of the sprite image, 48 pixels
    * per direction.
    */
   int facing;          // 0=N   1=S   2=W   3=E
   /**
    * Values 0 to 3 mean the player or a monster has just fired and is reloading; 4 to 11 are walk
    * frames, so animFrame/4 picks image column 1 or 2 and column 0 is the firing pose.
    */
   int animFrame=4;

   /**
    * The constructor picks kinds by ranges of the type code, and a killed monster can be turned
    * into kind 16 at run time.
    */
   int kind=0;          // 128=enemy
                        // 64=button
                        // 32=door
                        // 24=shot
                        // 16 = cache
                        // 8 = ammo
                        // 4 = health
                        // 3 = exit
                        // 2 = finish
                        // 0 = player
   
   int health=0;        // <=0 = dead
   /**
    * Collision box size in pixels, which can differ from the 16x16 image cell drawn by render.
    */
   int width=0,height=0;
   /**
    * The raw bytes the sprite was built from, kept unchanged.
    */
   byte typeCode,positionCode;
   
   /**
    * Slots depend on kind: a monster uses 0 pattern, 1 alert flag, 2 reload count, 3 pause count,
    * 4 detection radius and 5 power level minus one. The player keeps counters from caches in 0 to
    * 7 and weapon level in 8. A shot keeps its damage in 0. A pickup or door keeps its type in 0
    * and background tile codes in 1 and 2.
    */
   int props[]={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   
   /**
    * Pixel offset of this sprite's cell inside its sprite sheet; render subtracts it from the draw
    * position so the clip window shows that cell.
    */
   int imageOffsetX=0, imageOffsetY=0;

   /**
    * Shared by every sprite and must be set before any sprite is constructed, since several
    * constructor branches read game.mapData and game.level.
    */
   static GameCanvas game;
   /**
    * Set when the player fires or a shot hits a monster; each monster picks it up on its next move
    * and switches to chase. Nothing in this class clears it.
    */
   static boolean alerted=false;
   
// Populate sprite properties from a type code and a packed map position
   public Sprite(byte type, byte pos)     
   {  int t=type, s=pos;
      // Java bytes are signed, so both codes are first mapped into 0 to 255; for example byte -112
      // becomes 144, which is a monster type.
      if (t<0) t=256+t;
      if (s<0) s=256+s;
      
      typeCode=type;
      positionCode=pos;
      
   // Extract sprite coordinates out of byte code         
      x = (s/16)*8;
      y = (s%16)*8;
      
      // Type 128 to 255: after subtracting 128, the high nibble is the movement pattern and the
      // low nibble packs power and facing. Type 144 gives t=16, pattern 1, seltype 0, range 1,
      // health 9, detection radius 30 and facing north.
      if (t >=128) // monster
      {  kind=128;
         t-=128;

         props[0]=t/16;
         
         // Low two bits give the start facing and the next two bits give the power level, so range
         // runs 1 to 4.
         int seltype=t%16;
         int range=seltype/4 +1;
         
         // Range 4 falls to the default and gets 60 health, which is less than range 3.
         switch(range)           // monster power level
         {  case 1: health=9;
               break;
            case 2: health=27;
               break;
            case 3: health=90;
               break;
            default: health=60;
               break;
         }
         
         // Radius in pixels, compared squared in move: range 1 sees 30 pixels, range 4 sees 75.
         props[4]=(range+1)*15;  // Detection range
         // Zero-based power level, used by fire to pick the shot type and by the death drawing to
         // pick the remains row.
         props[5]=range-1;

         facing=seltype%4;
                      
         width=7;
         height=7;
         
         imageOffsetX=0;   
         // Each power level has its own 16-pixel row of monster images.
         imageOffsetY=16*range;
      }
      
      else if (t >=96)
      {
      }

      else if (t>=64)   // button
      {  kind=64;
         // Button number 0 to 31; interact uses it to choose script 37+number.
         props[0]=t-64;
         width=8;
         height=8;
         health=1;
      }
      
      else if (t>=32)  // door
      {  kind=32;
         // Low two bits are the facing and the rest is the lock type. Lock type is also the
         // caller's props slot that must be nonzero to open it, with 6 and 7 handled specially for
         // shots.
         t-=32;
         props[0]=t/4;
         facing=t%4;
         
         // Each lock type has its own 16-pixel column of door images.
         imageOffsetX=props[0]*16;
         
         // Doors facing north or south are 16x8 and span this tile and the tile to its right;
         // doors facing west or east are 8x16 and span this tile and the one below. props[2] keeps
         // the code of that second tile so the opened door can be redrawn from the tile sheet.
         switch(facing)
         {  case 0:  width=16; height=8;
                     // Level maps are 256 bytes, 16x16 tiles, stored row by row, so the index is
                     // level*256 + column + row*16.
                     props[2]=game.mapData[(game.level*256)+ (x/8+1)+(y/8)*16]; 
                     imageOffsetY=16;
                     break;
            case 1:  width=16; height=8; 
                     props[2]=game.mapData[(game.level*256)+ (x/8+1)+(y/8)*16]; 
                     imageOffsetY=16+8;
                     break;
            // Falls through into case 2 on purpose so east-facing doors share the west setup but
            // use the image 8 pixels to the right.
            case 3:  imageOffsetX+=8;
            case 2:  imageOffsetY=0;
                     width=8;  height=16; 
                     props[2]=game.mapData[(game.level*256)+x/8+(y/8+1)*16]; 
                     break;
         }
         // Code of the tile under the door's own corner, redrawn when the door opens; the pair of
         // adjustments below make both codes unsigned.
         props[1]=game.mapData[(game.level*256)+x/8+(y/8)*16];   
         if (props[1]<0) props[1]+=256;
         if (props[2]<0) props[2]+=256;
         
         health=1;
      }
      
      else if (t>=24) // shot
      {  game.playSound(523);
         kind=24;
         // The sub-type first selects the image cell and is then replaced by the damage value.
         // Type 27 gives index 3, image offset X 140 and Y 36, then damage 20.
         props[0]=t-24;
         
         width=4;
         height=4;
         
         health=1;

         imageOffsetY= 32+(props[0]/2)*4;
         imageOffsetX = 136+ (props[0]%2)*4;
         
      // Damage dealt by the shot
         switch(props[0])
         {  case 0:  props[0]=3; break;
            // Index 6 does 2000 damage, and only damage 30 or more can open a lock-type-7 door.
            case 1:  props[0]=6; break;
            case 2: props[0]=9; break;
            case 3: props[0]=20; break;
            case 4: props[0]=27; break;
            case 5: props[0]=30; break;
            case 6: props[0]=2000; break;
         }
      }
      
      else if (t>=16) // cache
      {  kind=16;
         // Cache number 0 to 7 is the slot of the picker's props that interact increments.
         props[0]=t-16;
         width=8;
         height=8;
         
         // The background tile code in props[1] is read so interact can paint the floor back over
         // the cache when it is picked up.
         imageOffsetX=props[0]*8;
         imageOffsetY=32;
         
         props[1]=game.mapData[(game.level*256)+x/8+(y/8)*16];   
         if (props[1]<0) props[1]+=256;
         
         health=1;
      }
      
      else if (t>=8) // ammo
      {  kind=8;
         // Ammo types 8 to 15 become weapon levels 1 to 8, which interact compares with the
         // player's props[8].
         props[0]=t-8+1;
         width=8;
         height=8;
         
         // Weapon level 1 uses the cell at x 80, and each higher level sits 8 pixels further
         // right.
         imageOffsetX=80+(props[0]-1)*8;
         imageOffsetY=32;      
         
         props[1]=game.mapData[(game.level*256)+x/8+(y/8)*16];   
         if (props[1]<0) props[1]+=256;
         
         health=1; 
      }
      
      else if (t>=4) // health
      {  kind=4;
         // Health levels 0 to 3 restore 25, 50, 75 or 100 points in interact.
         props[0]=t-4;
         width=8;
         height=8;
         
         // Health pickups use the 8-pixel cells from x 48 in the same row as the other pickups.
         imageOffsetX=48+(props[0])*8;
         imageOffsetY=32;      
         
         props[1]=game.mapData[(game.level*256)+x/8+(y/8)*16];   
         if (props[1]<0) props[1]+=256;
         
         health=1; 
      }
      
      else if (t==3) // exit
      {  kind=3;
         
         // Exit has no case in interact; the player's command loop treats it only as a blocking
         // object.
         width=8;
         height=8;
                  
         health=1;
      }
      
      else if (t==2) // end game
      {  kind=2;
         
         width=8;
         height=8;
                  
         health=1;
      }
            
      else   // player
      {  kind=0;
         // Type codes 0 and 1 both reach this branch; the player starts facing east with full
         // health.
         facing=3;
         width=7;
         height=7; 
         
         // Pickups and finishing the game cap or restore health at this same 100.
         health=100;
      }
   }
   
   /**
    * Changes a monster's facing after it is blocked, by pattern in props[0]. Pattern 0 turns
    * clockwise (north to east), pattern 1 turns counterclockwise (north to west), patterns 2 and 5
    * reverse, and pattern 3 picks at random. Any other pattern keeps its facing.
    */
   private void reflect()
   {  switch(props[0])
      {  case 0:  switch(facing){
                     case 0:  facing=3;  break;
                     case 1:  facing=2;  break;
                     case 2:  facing=0;  break;
                     case 3:  facing=1;  break;
                  }
                  break;
                  
         case 1:  switch(facing){
                     case 0:  facing=2;   break;
                     case 1:  facing=3;   break;
                     case 2:  facing=1;   break;
                     case 3:  facing=0;   break;
                  }
                  break;
                  
         case 2: // Bounce off wall, reverse direction
         case 5:
                  switch(facing){
                     case 0:  facing=1;  break;
                     case 1:  facing=0;  break;
                     case 2:  facing=3;  break;
                     case 3:  facing=2;  break;
                  }
                  break;
                  
         case 3:   // Random new direction
                  // Math.abs keeps the remainder non-negative; the single value abs cannot make
                  // positive is a multiple of 4 and still gives facing 0.
                  facing= Math.abs(Main.random.nextInt())%4;
                  break;
      }
   }
   
   /**
    * Spawns a monster shot only when the reload count in props[2] is zero, then resets it to 8 so
    * the next shot waits that many calls of move. The return value tells move whether it fired, so
    * it can skip moving that turn.
    */
   private boolean fire()
   {  
      if (props[2]==0)
      {  animFrame=0;
         props[2]=8;
         
      // props[5] (power level) selects the shot type
         byte ammotype= (byte)(24 + props[5]+2);
         
         // The shot is built at position code 0 and then moved onto the monster, offset so it
         // starts just outside the monster's box in the firing direction.
         Sprite ammo = new Sprite(ammotype, (byte)0);
         
         // A shot type of 24+props[5]+2 means power levels 0 to 3 fire shot indices 2 to 5, doing
         // 9, 20, 27 or 30 damage.
         ammo.x=x;
         ammo.y=y;
         ammo.facing=facing;
         
         // Offsets depend on the direction so the 4x4 shot starts at the edge of the monster's box
         // instead of on top of it.
         switch(facing)
         {  case 0:  ammo.y-=2; ammo.x+=2; break;
            case 1:  ammo.y+=height; ammo.x+=2; break;
            case 2:  ammo.x-=2; break;
            case 3:  ammo.x+=width; break;
         }
         
         // Appended to the shared list, so it gets its first tick in a later pass over the list.
         game.objects.addElement(ammo);
         return true;
      }
      else return false;
   }
   
   /**
    * One thinking step for a monster, run every other tick. It counts down reload, steps the
    * animation, then either chases and shoots at the player when alerted or wanders, bounces off
    * objects and checks whether it can see the player. Pattern 4 monsters do not walk or animate
    * while wandering.
    */
   private void move(Graphics g)
   { 
   // Calculate reloading time
      if (props[2]!=0) props[2]--;
      
      
   // Update animation frame 
      if (props[0] != 4)
      {  animFrame++;
         // Walk frames cycle 4 to 11, so the firing pose frames 0 to 3 are only reached through
         // fire.
         if (animFrame >=12)animFrame=4;
      }
   
   // Alert master
      if (alerted && props[1]!=1)
      {  props[1]=1; //alerted
         props[2]=8; // snapping reload avoid NPC fire the moment it wants to
         props[3]=16;  // mind reset
      }
            
   // Chase player if I see him
      if (props[1]==1) // alerted
      {  
         // Positive xp means the player is to the left and positive yp means above; the four
         // branches below pick a quadrant from their signs.
         int xp=x-game.player.x; //how much should I move?
         int yp=y-game.player.y; 
         
         // Second choice of direction, used only when the first step is blocked.
         int newfacing=0;

      // Player top left?
         if (xp>=0)
         {  if (yp>=0)
            {  if (xp>yp) 
               {  
               // Player nearly level with me?
                  if (Math.abs(yp)<5)
                  {  facing=2;    // Test firing west
                     
                  // Try firing
                     if (fire()) return;
                                          
                  // Window too narrow to make, but close enough!
                     if (yp==0)  return;  // Don't try moving
                  }
                                          
                  // When the horizontal gap is larger, the monster first closes the smaller
                  // vertical gap to line up a westward shot, and moves west only if that is
                  // blocked. For xp=40 and yp=10 it steps north once, or west if north is blocked.
                  facing=0;
                  newfacing=2;
               }
               else {
                  
               // Player nearly in line vertically?
                  if (Math.abs(xp)<5)
                  {  facing=0;    // Test firing north
                     
                  // Try firing
                     if (fire()) return;
                     
                  // Window too narrow to make, but close enough!
                     if (xp==0)  return;  // Don't try moving
                  }
                  
                  // When the vertical gap is at least as large, the monster closes the horizontal
                  // gap first so it can shoot north.
                  facing=2;
                  newfacing=0;
               }
            }
            
         // Player bottom left?
            else {
               // Here yp is negative, so its absolute value is compared with xp to decide which
               // gap is larger.
               if (xp>Math.abs(yp))
               {
               // Player nearly level with me?
                  if (Math.abs(yp)<5)
                  {  facing=2;    // Test firing west
                     
                  // Try firing
                     if (fire()) return;
                                          
                  // Window too narrow to make, but close enough!
                     if (yp==0)  return;  // Don't try moving
                  }

                  // The player is below-left, so the monster steps south toward the row of the
                  // player.
                  facing=1;
                  newfacing=2;
               }
               else{
                     
               // Player nearly in line vertically?
                  if (Math.abs(xp)<5)
                  {  facing=1;    // Test firing south
                     
                  // Try firing
                     if (fire()) return;
                     
                  // Window too narrow to make, but close enough!
                     if (xp==0)  return;  // Don't try moving
                  }
                  
                  // The monster lines up by column by stepping west and falls back to south.
                  facing=2;
                  newfacing=1;
               }
            }
         }
         
         else // player to the right
         {  if (yp>=0)
            {  if (Math.abs(xp)>yp) 
               {  
               // Player nearly level with me?
                  if (Math.abs(yp)<5)
                  {  facing=3;    // Test firing east
                     
                  // Try firing
                     if (fire()) return;
                                          
                  // Window too narrow to make, but close enough!
                     if (yp==0)  return;  // Don't try moving
                  }
                                          
                  // The player is up-right with the wider gap horizontal, so the monster moves
                  // north to line up and falls back to east.
                  facing=0;
                  newfacing=3;
               }
               else { 
                  
               
               // Player nearly in line vertically?
                  if (Math.abs(xp)<5)
                  {  facing=0;    // Test firing north
                     
                  // Try firing
                     if (fire()) return;
                     
                  // Window too narrow to make, but close enough!
                     if (xp==0)  return;  // Don't try moving
                  }
                  
                  // The column gap is smaller here, so the monster moves east to line up for a
                  // north shot.
                  facing=3;
                  newfacing=0;
               }
            }
         // Player bottom right?  
            else {
               // Both gaps are negative here, so the absolute values decide the main axis.
               if (Math.abs(xp)>Math.abs(yp))
               {  
               // Player nearly level with me?
                  if (Math.abs(yp)<5)
                  {  facing=3;    // Test firing east
                     
                  // Try firing
                     if (fire()) return;
                                          
                  // Window too narrow to make, but close enough!
                     if (yp==0)  return;  // Don't try moving
                  }
                  
                  // The player is down-right with the wider gap horizontal, so the monster moves
                  // south to line up and falls back to east.
                  facing=1;
                  newfacing=3;
               }
               else{
               // Player nearly in line vertically?
                  if (Math.abs(xp)<5)
                  {  facing=1;    // Test firing south
                     
                  // Try firing
                     if (fire()) return;
                     
                  // Window too narrow to make, but close enough!
                     if (xp==0)  return;  // Don't try moving
                  }
                  
                  // The monster moves east to line up a south shot, falling back to south.
                  facing=3;
                  newfacing=1;

               }
            }
         }

         // A nonzero step result means the screen edge or a wall stopped the move; then the
         // fallback direction gets one pixel.
         if (step(1)!=0)   // blocked: try the other axis
         {  facing=newfacing;
            step(1);
         }   
         
      // End of movement
         for(int k=0; k<game.objects.size(); k++)
         {  Sprite extra = (Sprite)game.objects.elementAt(k);
            // Skipping itself keeps the monster from colliding with its own box.
            if (extra==this) continue;
                          
            // A monster that walked into any live object is pushed back to the touching edge
            // opposite its facing.
            if (extra.overlaps(x,y,x+width,y+height))
            {  
            // Bump back into position:
               switch(facing)
               {  case 0: y=extra.y+extra.height;  break;
                  case 1: y=extra.y-height;        break;
                  case 2: x=extra.x+extra.width;   break;
                  case 3: x=extra.x-width;         break;
               }
            
               // A shot the monster walks into hits it: the shot's interact damages the monster
               // passed as caller.
               if (extra.kind==24)
                  extra.interact(this);
            }
         } 
         
         // An alerted monster ends here, so it never wanders or runs the sight check below.
         return;
      }
      
   // Wandering monster
      if (props[0]!=4 && step(1)!=0) reflect();

      // Same push-back as the chase loop, but here touching objects also make the monster turn.
      for(int k=0; k<game.objects.size(); k++)
      {  Sprite extra = (Sprite)game.objects.elementAt(k);
         // The monster's own entry in the list must be skipped or it would always overlap itself.
         if (extra==this) continue;
                
         // Dead objects never overlap, so picked-up items and opened doors no longer block.
         if (extra.overlaps(x,y,x+width,y+height))
         {  
         // Bump back into position:
            switch(facing)
            {  case 0: y=extra.y+extra.height;       break;
               case 1: y=extra.y-height;             break;
               case 2: x=extra.x+extra.width;      break;
               case 3: x=extra.x-width;              break;
            }
         
            // A shot still hurts it, a button is walked over without turning, and any other live
            // object makes it turn.
            switch(extra.kind)
            {  case 24:   // shot
                  extra.interact(this);
                  break;

               // Pushed back but not turned, so a monster keeps pressing into a button.
               case 64:   // button
                  break;

               // Other monsters, doors, pickups and the player turn the monster using its movement
               // pattern.
               default:
                  reflect();
                  break;
            }
         }
      } 
   
      // Squared distances avoid a square root. A range 1 monster has radius 30, so dx=20 and dy=10
      // gives 500, which is below 900 and triggers the check.
      int dx=x-game.player.x;
      int dy=y-game.player.y;
      
      // Inside the radius the player must also be in the half plane the monster faces, so a
      // monster does not notice a player behind it.
      if ((dx*dx+dy*dy) < (props[4]*props[4]))
      {  if (props[1]!=1)
         {  switch(facing)
            {  case 0: if (game.player.y<y) 
                     {  props[1]=1; //alerted
                        props[2]=8; // snapping reload avoid NPC fire the moment it wants to
                        props[3]=16;  // mind reset
                     }
                     break;
               case 1: if (game.player.y>y) 
                     {  props[1]=1; //alerted
                        props[2]=8; // snapping reload avoid NPC fire the moment it wants to
                        props[3]=16;  // mind reset
                     }
                     break;
               case 2: if (game.player.x<x) 
                     {  props[1]=1; //alerted
                        props[2]=8; // snapping reload avoid NPC fire the moment it wants to
                        props[3]=16;  // mind reset
                     }
                     break;
               case 3: if (game.player.x>x) 
                     {  props[1]=1; //alerted
                        props[2]=8; // snapping reload avoid NPC fire the moment it wants to
                        props[3]=16; 
                     }
                     break;
            }
         }
      } 
   }
   
   /**
    * Advances a shot 3 pixels and ends it on any wall or screen edge. A shot that touches a door,
    * monster or player is used up after calling that object's interact. Pickups, buttons, goals
    * and other shots do not stop it.
    */
   private void resolveContact(Graphics g)
   {  if (step(3)!=0)
      {  health=0;
         // Stopping before the overlap scan means a shot that hits a wall cannot also hit an
         // object that turn.
         return;
      }
   
      // The scan does not stop at the first hit, but once health is 0 the shot's own interact
      // checks stop later targets from taking damage.
      for(int k=0; k<game.objects.size(); k++)
      {  Sprite extra = (Sprite)game.objects.elementAt(k);
         if (extra==this) continue;
                
         if (extra.overlaps(x,y,x+width,y+height))
         {  
            // The target's interact takes damage from caller.props[0], the shot's damage.
            switch(extra.kind)
            {  case 32:  // door
               case 128: // monster
               // Falls through with the two cases above, so doors, monsters and the player all get
               // the same handling.
               case 0:   // player
                  // The shot is the caller, which passes its damage and lets a door check its
                  // strength.
                  extra.interact(this);
                  health=0;
                  break;
               
            }
         }
      }   
         
   }
   
   /**
    * Only shots and monsters act on their own; every other kind does nothing per tick. Dead
    * sprites do nothing, which stops removed objects from moving.
    */
   public void tick(Graphics g)
   {  if (health<=0) return;
      
      switch(kind)
      {  case 24: // shot
            resolveContact(g);
            break;
         // props[3] counts down to zero and then one move runs and it is set to 1, so normally a
         // monster moves on alternate ticks. After an alert the count of 16 gives a longer pause.
         case 128: // monster moves every other tick
            // Render may also decrement props[3] while showing the "!" mark, which shortens that
            // pause.
            if (props[3]==0)
            {  move(g);
               props[3]=1; 
            }
            else props[3]--;
            break;  
            
      }
   }
   
   /**
    * Applies the effect of the caller touching this sprite, switching on this sprite's own kind.
    * Pickups and opened doors paint the background tile over themselves directly into game.buffer.
    * Many branches start a message by setting game.scriptIndex and game.state to 1, and the
    * userInfo byte at that index being zero is what allows the message. Any exception thrown
    * inside is caught and ignored.
    */
   void interact(Sprite caller)
   {
      // A dead sprite or dead caller has no effect, which keeps one shot or pickup from acting
      // twice in a single scan.
      if (health<=0) return;
      if (caller.health<=0) return;
      
      // Drawing goes straight into the off-screen buffer in level coordinates, with no camera
      // offset.
      Graphics g = game.buffer.getGraphics();
       
      try{
      
         // The switch is on the receiver's kind, so the same pair can be handled from both sides:
         // a monster hit as receiver uses case 128, and a shot hit by a walking monster uses case
         // 24.
         switch(kind)
         {  case 0: // player
               game.hurtPlayer();
               // The player loses the caller's props[0], which is the damage when the caller is a
               // shot.
               health-=caller.props[0];
               break;

            // The finish goal starts script 84 while timeLeft is nonzero; at zero it restores
            // health, saves progress and starts script 83.
            case 2: // finish
               // Both outcomes hand control to the script state.
               if (game.timeLeft!=0)
               {  game.scriptIndex=84;
                  game.state=1;
               }
               else{ 
                     game.playSound(0);    
                // caller is whoever touched the goal, normally the player through command.
                caller.health=100;
                
                // The level is stored in two bytes base 128, so level 200 is saved as 72 and 1.
                game.userInfo[15]=(byte)(game.level%128);
                game.userInfo[16]=(byte)(game.level/128);
                
                // Position bytes hold the player's pixel coordinates, which stay within 0 to 127.
                game.userInfo[17]=(byte)game.player.x;
                game.userInfo[18]=(byte)game.player.y;
                
                // These userInfo bytes get the same position plus a health of 100 before the save.
                game.userInfo[2]=(byte)game.player.x;
                game.userInfo[3]=(byte)game.player.y;
                game.userInfo[4]=100;
                   // userInfo is filled in before saveGame runs.
                   game.saveGame();
                   
                   // The script index is set after the save.
                   game.scriptIndex=83;
                   game.state=1;
               }
               break;
                     
            // Ammo upgrades the caller's weapon level only if it is higher. Picking up level 3
            // over level 1 sets props[8] to 3 and may start script 71.
            case 8: // ammo
               // Clip and draw copy the 8x8 background tile over the pickup. The tile sheet has 12
               // tiles of 8 pixels per row, so code 25 comes from x 8, y 16.
               g.setClip(x,y,8,8);
               g.drawImage(game.tilesImage, x-((props[1]*8)%96) , y-((props[1]/12)*8), 0); 
               health=0;
               
               // Equal or lower ammo leaves the weapon unchanged and may start script 77 instead.
               if (caller.props[8]<props[0])
               {  caller.props[8]=props[0];
                      
                  // Each weapon level has its own first-pickup flag at 69+level-1.
                  if (game.userInfo[69+props[0]-1]==0)
                  {  game.scriptIndex= 69+props[0]-1;
                     game.state = 1;
                  }
               }
               else
               {  if (game.userInfo[77]==0)
                  {  game.scriptIndex= 77;
                     game.state = 1;
                  }
                  
               }

               break;
               
            // Health pickups have the same erase-then-die sequence as ammo.
            case 4: // health
               g.setClip(x,y,8,8);
               g.drawImage(game.tilesImage, x-((props[1]*8)%96) , y-((props[1]/12)*8), 0); 
               health=0;
               
               // Health levels 0 to 3 add 25 to 100, and the result is capped at 100; 80 plus a
               // level 1 pickup gives 130, capped to 100.
               caller.health+=(props[0]+1)*25;
                                 
               if (caller.health>100) caller.health=100;
               
               // The flag index is 78+level for the four health types.
               if (game.userInfo[78+props[0]]==0)
               {  game.scriptIndex= 78+props[0];
                  game.state=1;
               }
               break;
            // A cache adds one to the caller's props slot given by its number; doors later spend
            // the same slot.
            case 16: // cache
               g.setClip(x,y,8,8);
               g.drawImage(game.tilesImage, x-((props[1]*8)%96) , y-((props[1]/12)*8), 0); 
               // Cache numbers 0 to 7 land in the player's slots 0 to 7, apart from slot 8, which
               // holds the weapon level.
               caller.props[props[0]]++;

               health=0;
               
               // Each cache number has its own first-pickup message index at 21+number.
               if (game.userInfo[21+props[0]]==0)
               {  game.scriptIndex= 21+props[0];
                  game.state=1;
               }                 
               break;                  
               
            // Here this is the shot and caller is what it hit, reached when a monster walks into a
            // shot. The damage is the shot's props[0].
            case 24: // shot hitting something
               // The shot dies even when the target is not a monster, such as the player walking
               // into it.
               caller.health-=props[0];
               health=0;
               
               // Hitting a monster alerts it, sets the global flag that alerts the rest, and may
               // kill it.
               if (caller.kind==128)
               {  if (caller.props[1]!=1)
                  {  alerted=true;
                     caller.props[1]=1;
                     caller.props[2]=8;
                     caller.props[3]=16;
                  }
                  
                  // Mirrors the monster death handling in case 128 for this calling order.
                  if (caller.health<=0)
                  {  if (caller.props[0]==5 && caller.props[5]==1)
                     {  caller.kind=16;
                        caller.props[0]=3;

                        caller.width=8;
                        caller.height=8;
                  
                        caller.imageOffsetX=24;
                        caller.imageOffsetY=32;
                  
                        // Clearing the low three bits snaps to the 8-pixel grid, so 45 becomes 40.
                        caller.x&=0xf8;
                        caller.y&=0xf8;
                        
                        // The background tile is read after the snap so that picking up the new
                        // cache restores the right floor.
                        caller.props[1]=game.mapData[(game.level*256)+caller.x/8+(caller.y/8)*16];   
                        if (caller.props[1]<0) caller.props[1]+=256;
                  
                        caller.health=1; 
                        
                        // Draws the new cache cell from the second sprite sheet over the dead
                        // monster.
                        g.setClip(caller.x,caller.y,8,8);
                     
                        g.drawImage(
                           game.objects2Image, caller.x-caller.imageOffsetX , caller.y-caller.imageOffsetY, 0); 
                        // Skips the remains drawing below, since the monster became a cache
                        // instead.
                        break;
                     }
                     
                     // Other deaths leave remains: a 16x8 patch from x 128 of the second sheet,
                     // with one 8-pixel row per power level.
                     g.setClip(caller.x-4,caller.y,16,8);
                  
                     // The remains image is offset so column 128 of the sheet lands at x-4.
                     g.drawImage(
                        game.objects2Image, 
                           caller.x-4-128 , 
                           caller.y-(caller.props[5]*8), 0);
                  }
               }
               break;
               
            // A door opens for a shot only by lock type: type 6 opens to any shot, and type 7
            // opens only to damage 30 or more. Shots do not change key slots.
            case 32:   // door
               if (caller.kind == 24)   // Incoming
               {                      
                  // Other lock types ignore shots; the shot is still spent by resolveContact.
                  if (props[0]==6) 
                     health=0;

                  // Damage 30 and 2000 come from shot indices 5 and 6, so only those open type 7.
                  if (props[0]==7 && caller.props[0]>=30)
                     health=0;
                  
                  // Opening paints both door tiles with their stored background codes, props[1]
                  // for this tile and props[2] for the second.
                  if (health==0)
                  {  
                  // Open door
                     g.setClip(x,y,8,8);
                     g.drawImage( 
                        game.tilesImage, x-((props[1]*8)%96) , y-((props[1]/12)*8), 0); 
                     
                     // Facing decides whether the second tile is to the right or below, matching
                     // the door size set in the constructor.
                     switch(facing)
                     {  case 0:
                        case 1:
                           g.setClip(x+8,y,8,8);
                     
                           g.drawImage( 
                              game.tilesImage, 
                                 x-((props[2]*8)%96)+8 , 
                                 y-((props[2]/12)*8), 0);
                           break;
                           
                        case 2:
                        case 3:
                           g.setClip(x,y+8,8,8);
                     
                           g.drawImage( 
                              game.tilesImage, 
                                 x-((props[2]*8)%96) , 
                                 y-((props[2]/12)*8)+8, 0); 
                           break;
                     }
                     
                     // The clip is reset to the full 128x128 screen because later drawing into the
                     // buffer expects no clip.
                     g.setClip(0,0,128,128);                        
                  }
               }
               else if (caller.props[props[0]]!=0)
               {  
                  // Open door
                     g.setClip(x,y,8,8);
                     g.drawImage( 
                        game.tilesImage, x-((props[1]*8)%96) , y-((props[1]/12)*8), 0); 
                     
                     switch(facing)
                     {  case 0:
                        case 1:
                           g.setClip(x+8,y,8,8);
                     
                           g.drawImage( 
                              game.tilesImage, 
                                 x-((props[2]*8)%96)+8 , 
                                 y-((props[2]/12)*8), 0); 
                           break;
                           
                        case 2:
                        case 3:
                           g.setClip(x,y+8,8,8);
                     
                           g.drawImage( 
                              game.tilesImage, 
                                 x-((props[2]*8)%96) , 
                                 y-((props[2]/12)*8)+8, 0); 
                           break;
                     }
                     
                     g.setClip(0,0,128,128);
               
                  // One key from the caller's matching slot is spent per door, and the door dies
                  // so it no longer blocks.
                  caller.props[props[0]]--; // use up key
                  // Health 0 makes overlaps false, so the caller can pass through.
                  health=0;
               }
               else
               {  if (game.userInfo[29+props[0]]==0)
                  {  game.scriptIndex= 29+props[0];
                     game.state=1;
                  }                  
               }
               break;
               
            // A button is used once: it dies on touch and may start script 37+button number.
            case 64:   // button
               health=0;

               // The button does nothing else here; its effect is only the script.
               if (game.userInfo[37+props[0]]==0)
               {  game.scriptIndex= 37+props[0];
                  game.state=1;
               }                  
               break;
            // Any contact alerts this monster; a shot caller also damages it and sets the global
            // alert.
            case 128: // monster
               // Alerting resets reload and pause, so the monster waits before it moves or fires.
               if (props[1]!=1)   // Notified a monster
               {  props[1]=1; 
                  props[2]=8;    // snapping reload avoid NPC fire the moment it wants to
                  props[3]=16;   // mind reset
               }
            
               // Only shots hurt monsters; a player walking into a monster just alerts it and gets
               // pushed back.
               if (caller.kind==24)  // shot
               {  health-=(caller.props[0]);
                  // The global flag spreads the alert to every other monster on its next move.
                  alerted=true;
                  // Same death handling as the shot-side branch in case 24, run when the monster
                  // is the receiver.
                  if (health<=0)
                  {
                  // Hostage exception 
                     if (props[0]==5 && props[5]==1)
                     {
                        // The monster turns into cache type 3 in place and keeps its list entry.
                        kind=16;
                        props[0]=3;

                        width=8;
                        height=8;
                  
                        imageOffsetX=24;
                        imageOffsetY=32;
                  
                        // Snap to the tile grid before reading the background tile for the later
                        // pickup.
                        x&=0xf8;
                        y&=0xf8;
                        
                        // The index uses the snapped tile position.
                        props[1]=game.mapData[(game.level*256)+x/8+(y/8)*16];   
                        if (props[1]<0) props[1]+=256;
                  
                        health=1; 
                        
                        g.setClip(x,y,8,8);
                     
                        g.drawImage(
                           game.objects2Image, x-imageOffsetX , y-imageOffsetY, 0); 
                        
                        break;     
                     }
                     
                  // Draw the remains, row chosen by props[5]
                     g.setClip(x-4,y,16,8);
                  
                     // Remains cell chosen by power level, matching the shot-side branch.
                     g.drawImage(
                        game.objects2Image, 
                           x-4-128 , 
                           y-(props[5]*8), 0);                  
                  }
               }               
               break;
         }
      }
      catch (Exception e)
      {}
   }

   /**
    * Draws only the player, monsters and shots, relative to a camera origin. The other kinds are
    * drawn on the tile layer and return at once. A shot is one 4x4 cell; the player and monsters
    * are a 16x16 cell chosen by facing, animation frame and image offsets.
    */
   void render(Graphics g, int camX, int camY)
   {
      // The default label comes before later cases, but Java still picks cases by value, so only
      // kinds 1 to 23 and the other unlisted kinds return.
      switch(kind)
      {  case 0:
            break;

         // Pickups, doors, buttons and goals are not drawn here.
         default:
            return;
         
         // The clip window is the shot's 4x4 box and the image is shifted by its offsets, so
         // exactly its cell shows.
         case 24:
            g.setClip(0+x-camX, 0+y-camY,width,height);
            
            g.drawImage(
               game.objects2Image, (0+x-camX) - (imageOffsetX), (0+y-camY) - (imageOffsetY), 0); 
            return;
            
         // While alerted and the pause count has a remainder of 2 or 3 modulo 4, the "!" mark
         // shows above the monster. Each frame that shows it also lowers the count.
         case 128:
            // When props[3] is 16 the mark is hidden; after tick lowers it to 15 it shows, and
            // render lowers it to 14, so the mark flashes as the pause runs out.
            if (props[1]==1 && props[3]%4 >=2)
            {  if (props[3]>0) props[3]--;
               
               // draw ! symbol
               g.setClip(0+x-camX+4, 0+y-camY-12,7,7);
            
               // The mark is the 7x7 cell at x 7 of the font image, drawn 12 pixels above the
               // monster.
               g.drawImage(
                  game.fontImage, (0+x-camX+4)-7, (0+y-camY-12), 0);
            }
            break;                 
      }
   
   // Draw solid png element
      g.setClip(0+x-camX-4, 0+y-camY-8,16,16);
      
      // The 16x16 cell is drawn 4 pixels left and 8 up from the 7x7 body. Its column is facing*48
      // + imageOffsetX + (animFrame/4)*16, so facing east with frame 9 and offset 0 uses x 176.
      g.drawImage(
         game.objects1Image, 
         (0+x-camX-4) - ((facing*48)+imageOffsetX+          // Horizontal scroll
                        ((animFrame/4))*16),                 // Animation frame
         (0+y-camY-8) - (imageOffsetY),                  // Select vertical row
         0); 
   }

   /**
    * This moves distance pixels along facing. It returns 1 at the 128x128 screen edge with the
    * position clamped, 2 against a tile code below 107 with the position snapped to that tile, and
    * 0 when free.
    */
   int step(int distance)
   {  switch(facing)
      {  case 0: y-=distance; break;
         // Y grows downward, so south adds.
         case 1: y+=distance; break;
         case 2: x-=distance; break;
         case 3: x+=distance; break;
      }


      // Corner tiles are read after moving: top-left, top-right, bottom-left and bottom-right,
      // using the far edges x+width and y+height.
      int o0 = game.mapData[(game.level*256)+(y/8)*16+x/8];
      int o1 = game.mapData[(game.level*256)+(y/8)*16+(x+width)/8];
      int o2 = game.mapData[(game.level*256)+(y+height)/8*16+x/8];
      int o3 = game.mapData[(game.level*256)+(y+height)/8*16+(x+width)/8]; 

      // Map bytes are signed, so codes of 128 and up are made positive before the 107 comparison.
      if (o0 <0) o0+=256;
      if (o1 <0) o1+=256;
      if (o2 <0) o2+=256;
      if (o3 <0) o3+=256;
      
   // Tiles below 107 block movement
      switch(facing)
      {  case 0:  if (y<0)
                  {  y=0;
                     // An edge hit wins over a wall hit, which command relies on to change level.
                     return 1;  // Hit screen edge
                  }

                  // Only the leading edge matters: moving north checks the two top corners.
                  if ( o0 < 107 || o1 < 107)
                  {  y=8+(y&0xf8);
                     // The snap puts y at the top of the next tile row down; y=15 becomes 8+8=16.
                     return 2;   // Blocked by tile above
                  }
                  break;
                  
         // The edge limit is 127-height so the bottom edge stays on screen.
         case 1:  if (y>127-height)
                  {  y=127-height;
                     return 1;  // Hit screen edge
                  }

                  // Moving south checks the two bottom corners.
                  if ( o2 < 107 || o3 < 107)
                  {  y=(((y+height)/8)-1)*8+(7-height);
                     // For height 7 and y+height=24 the snap gives 16, leaving the bottom edge at
                     // 23, just above the wall row.
                     return 2;   // Blocked by tile below
                  }
                  break;
                  
         // Moving west checks the left edge against x 0.
         case 2:  if (x<0)
                  {  x=0;
                     return 1;  // Hit screen edge
                  }

                  // Moving west checks the two left corners.
                  if ( o0 < 107 || o2 < 107)
                  {  x=(1+(x/8))*8;
                     // x=15 snaps to 16, the left edge of the next free tile.
                     return 2;   // Blocked by tile on the left
                  }
                  break;
                  
         // The limit is 127-width so the right edge stays on screen.
         case 3:  if (x>127-width)
                  {  x=127-width;
                     return 1;  // Hit screen edge
                  }

                  // Moving east checks the two right corners.
                  if ( o1 < 107 || o3 < 107)
                  {  x=((x+width)/8)*8-(width+1);
                     // For width 7 and x+width=24 the snap gives 16, so the right edge ends at 23.
                     return 2;   // Blocked by tile on the right
                  }
                  break;
      }
      
      // A facing outside 0 to 3 does not move and reaches this return of 0.
      return 0;
   }

   /**
    * Box test for the area from (x1,y1) to (x2,y2), with the far sides excluded: boxes that only
    * touch along an edge do not overlap. Dead sprites never overlap, which is how used pickups,
    * opened doors and spent shots drop out of every collision scan.
    */
   boolean overlaps(int x1, int y1, int x2, int y2)
   {  if (health<=0) return false;
  
      // Each test rejects one side where the boxes are apart; when none applies they overlap.
      if (x1 >= x+width)  return false;
      if (x2 <= x)         return false;
      if (y1 >= y+height) return false;
      if (y2 <= y)         return false;
      
      return true;
   }

   /**
    * Handles one key code for the player: fire spawns a shot by weapon level, the arrow keys move
    * 2 pixels and either change level at a screen edge or collide with objects. Any other key only
    * moves the firing frame toward ready.
    */
   public void command(int c)
   {  if (game.timeLeft!=0 
         && game.level==48 && y<64)
      {  game.scriptIndex=94;
         // On level 48, while timeLeft is nonzero, any command with the player in the top half
         // starts script 94. The command is still processed afterward.
         game.state=1;
      }
      
      // Fire needs animFrame 4 or more; a shot sets it to 0, and each non-moving command adds one,
      // so three commands must pass before firing again.
      if (c==Canvas.FIRE)         // fire
      {  
         // Fire with a weapon but a frame below 4 only advances the frame.
         if (animFrame>=4)                      // Ready to fire
         {  if (props[8]!= 0)                   // Has a weapon
            {  alerted=true;
               // Firing also sets the global alert, so every monster switches to chase.
               animFrame=0;
               // Weapon level 1 to 8 maps to shot index 0 to 7; level 1 gives type 24, which does
               // 3 damage.
               byte ammotype= (byte)(24 + props[8]-1);
         
               // Built at position code 0 and then placed at the player's edge, the same way fire
               // places monster shots.
               Sprite ammo = new Sprite(ammotype, (byte)0);
         
               ammo.x=x;
               ammo.y=y;
               ammo.facing=facing;
         
               // Offsets depend on the direction so the 4x4 shot starts at the edge of the
               // player's box instead of on top of it.
               switch(facing)
               {  case 0:  ammo.y-=2; ammo.x+=2; break;
                  case 1:  ammo.y+=height; ammo.x+=2; break;
                  case 2:  ammo.x-=2; break;
                  case 3:  ammo.x+=width; break;
               }
         
               // Appended to the shared list, so it gets its first tick in a later pass over the
               // list.
               game.objects.addElement(ammo);
            }
         }
         else animFrame++;                      // Wait to fire

         // A fire key never also moves the player.
         return;
      }
      
      // Only the four arrow codes turn and move the player; any other code goes to the else branch
      // at the end.
      boolean moving=false;
      // The checks are separate ifs, but one code can match only one of them.
      if (c==Canvas.UP) 
      {  moving=true;
         facing=0;
      }
      if (c==Canvas.DOWN) 
      {  moving=true;
         facing=1;
      }
      if (c==Canvas.LEFT) 
      {  moving=true;
         facing=2;
      }
      if (c==Canvas.RIGHT)
      {  moving=true;
         facing=3;
      }  

      // Walking cycles frames 4 to 11, which also ends any pending fire delay.
      if (moving)
      {  animFrame++;
         // Frames below 4 climb through 4 and do not match this reset.
         if (animFrame==12)
            animFrame=4;
         
         // The player moves 2 pixels per command, while monsters move 1 and shots 3.
         int block = step(2);
         // The player wraps to the opposite edge before changeLevel gets the direction.
         if (block==1)  // Hit screen edge   ADVANCE LEVEL
         {  switch(facing)
            {  case 0: y=127-height; game.changeLevel(-8); return;
               // After wrapping, changeLevel gets -8 or +8 for vertical exits and -1 or +1 for
               // horizontal ones.
               case 1: y=0;  game.changeLevel(8); return;
               case 2: x=127-width; game.changeLevel(-1); return;
               case 3: x=0;  game.changeLevel(1); return;
            }
         }
         // A tile block ends the turn before the object scan, so the player cannot touch objects
         // through a wall.
         if (block==2) return;
      
      // End of movement
         for(int k=1; k< game.objects.size(); k++)
         {  Sprite extra = (Sprite)game.objects.elementAt(k);
         
            // The scan starts at index 1 and has no self check, so element 0 of the list is never
            // tested here.
            if (extra.overlaps(x,y,x+width,y+height))
            {  
            // Bump back into position:
               if (extra.kind==128 || extra.kind==2 || extra.kind==3 || extra.kind==32)
                  switch(facing)
                  {  case 0: y=extra.y+extra.height;  break;
                     // Only monsters, goals, exits and doors push the player back; pickups,
                     // buttons and shots can be walked onto.
                     case 1: y=extra.y-height;        break;
                     case 2: x=extra.x+extra.width;   break;
                     case 3: x=extra.x-width;         break;
                  }

               // Every overlapped object gets interact, with the player as caller: pickups give
               // items, doors check keys, and monsters become alerted.
               extra.interact(this);
            }
         } 
      }   
      else
      {  if (animFrame<4)
            animFrame++;  // get ready to fire
      }
   }
}
