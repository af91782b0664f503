/*
 * Runs a board of 21 slots laid out in four rings around a centre (1, 4, 8 and 8 slots), on which
 * a cursor spins, stops on a slot and starts the level chosen by that slot's type. setSeason deals
 * the types and sets the cursor spinning on the outer ring; update advances it, onKey first starts
 * slowing it and later picks among numbered neighbouring slots, and onHit or onLevelCompleted
 * close the current slot and decide the next state. The state field drives everything: 0 spinning,
 * 1 slowing, 2 waiting for a choice, 3 level started, and 4 or 5, which nothing here leaves. paint
 * draws the connecting lines and drawBoard the slots and markers; save and load store slots and
 * state in one fixed order.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.config.Persistable;
import sk.minotra.util.Rng;

public final class WheelGame implements Persistable {
   // slot offsets from the board centre as x, y pairs, one row per ring from the centre outwards
   private static int[][] positions = new int[][]{new int[]{-1, 0}, new int[]{24, -26, 24, 27, -24, 27, -24, -26}, new int[]{-1, -74, 48, -51, 66, 0, 48, 52, -1, 73, -48, 52, -66, 0, -48, -51}, new int[]{47, -102, 100, -51, 100, 52, 47, 103, -48, 103, -100, 49, -100, -51, -48, -102}};

   /**
    * Slot contents per ring: 0 to 2 are level types from setSeason, 3 is set by onLevelCompleted
    * and 4 by onHit; values of 3 or more are treated as closed everywhere.
    */
   private byte[][] slots;
   /**
    * Up to six (ring, slot) pairs of open neighbours; a ring-2 slot can yield six, the most of any
    * ring.
    */
   private int[][] candidates = new int[6][2];
   /**
    * Static, so the count is shared by all instances and is not part of save.
    */
   private static int candidateCount = 0;
   private int state = 0;
   private int ring = 0;
   private int slot = 0;
   /**
    * Slot where the cursor rested before the jump to a chosen neighbour; onHit returns there.
    */
   private int prevRing = 0;
   private int prevSlot = 0;
   /**
    * speed and angle are slot positions in 10-bit fixed point: 1024 moves one slot per update.
    */
   private int speed = 0;
   private int angle = 0;
   public int season;
   /**
    * Maps season * 3 + slot type (0 to 11) to a level index, e.g. season 2 and type 1 give entry
    * 7, level 10.
    */
   public static final int[] LEVEL_ORDER = new int[]{0, 1, 3, 8, 2, 6, 5, 10, 7, 9, 11, 4};

   public WheelGame() {
      int i;
      this.slots = new byte[positions.length][];

      for(i = 0; i < positions.length; ++i) {
         // Each ring's slot count is half the length of its offset-pair array.
         this.slots[i] = new byte[positions[i].length >> 1];
      }

      // scale factor in 10-bit fixed point
      i = (GraphicsResources.sizes_b[2] << 10) / 100;

      // Offsets are scaled in place, treating sizes_b[2] as a percentage: at 150 the factor is
      // 1536 and the offset 24 becomes 24 * 1536 >> 10 = 36.
      for(int r = 0; r < positions.length; ++r) {
         for(int k = 0; k < positions[r].length; k += 2) {
            positions[r][k] = positions[r][k] * i >> 10;
            positions[r][k + 1] = positions[r][k + 1] * i >> 10;
         }
      }

   }

   public final void setSeason(int newSeason) {
      this.season = newSeason;
      if(newSeason == 0) {
         GraphicsResources.season_art_suffix = "_spring";
      } else if(newSeason == 1) {
         GraphicsResources.season_art_suffix = "_summer";
      } else if(newSeason == 2) {
         GraphicsResources.season_art_suffix = "_autumn";
      } else if(newSeason == 3) {
         GraphicsResources.season_art_suffix = "_winter";
      }

      // Seven of each type 0, 1 and 2 fill the 21 slots; they are shuffled by swapping each with a
      // random position, then dealt ring by ring from the centre.
      int[] types = new int[21];

      int i;
      int other;
      for(i = 0; i < 21; i += 3) {
         types[i] = 0;
         types[i + 1] = 1;
         types[i + 2] = 2;
      }

      for(i = 0; i < 21; ++i) {
         other = Rng.randomInt(21);
         int swap = types[i];
         types[i] = types[other];
         types[other] = swap;
      }

      int next = 0;

      for(i = 0; i < this.slots.length; ++i) {
         for(int k = 0; k < this.slots[i].length; ++k) {
            this.slots[i][k] = (byte)types[next++];
         }
      }

      // Play starts spinning on the outer ring from slot 0 at one slot per update; clearing
      // candidateCount drops markers left from a previous board.
      this.ring = this.slots.length - 1;
      this.prevRing = this.ring;
      this.slot = 0;
      this.prevSlot = 0;
      this.speed = 1024;
      this.angle = 0;
      this.state = 0;
      candidateCount = 0;
   }

   public final void paint(Graphics g) {
      g.setColor(GraphicsResources.color_sheme[this.season]);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The centre slot's y offset is removed so the lines sit around the screen's middle row.
      int centerY = (GameScreen.screenHeight >> 1) - positions[0][1];
      int thickness = GraphicsResources.sizes_b[9];
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(GraphicsResources.color_sheme[this.season + 8]);

      int k;
      int innerX;
      int innerY;
      int outerX;
      int outerY;
      int index;
      // Each outer slot k joins ring-2 slots k and k + 1, and those two are joined to each other;
      // & 15 wraps the pair offset around ring 2's 16 entries.
      for(k = 0; k < positions[3].length; k += 2) {
         outerX = positions[3][k] + (GameScreen.screenWidth >> 1);
         outerY = positions[3][k + 1] + centerY;
         innerX = positions[2][k] + (GameScreen.screenWidth >> 1);
         innerY = positions[2][k + 1] + centerY;
         int nextX = positions[2][k + 2 & 15] + (GameScreen.screenWidth >> 1);
         int nextY = positions[2][k + 3 & 15] + centerY;
         drawThickLine(g, outerX, outerY, thickness, innerX, innerY, thickness);
         drawThickLine(g, outerX, outerY, thickness, nextX, nextY, thickness);
         drawThickLine(g, innerX, innerY, thickness, nextX, nextY, thickness);
      }

      // Ring-1 slot j joins ring-2 slots 2j, 2j + 1 and 2j + 2 and the centre, the same links
      // findCandidates follows; index = k << 1 turns the ring-1 pair offset into the ring-2 one.
      for(k = 0; k < positions[1].length; k += 2) {
         index = k << 1;
         outerX = positions[1][k] + (GameScreen.screenWidth >> 1);
         outerY = positions[1][k + 1] + centerY;
         drawThickLine(g, outerX, outerY, thickness, positions[2][index] + (GameScreen.screenWidth >> 1), positions[2][index + 1] + centerY, thickness);
         drawThickLine(g, outerX, outerY, thickness, positions[2][index + 2 & 15] + (GameScreen.screenWidth >> 1), positions[2][index + 3 & 15] + centerY, thickness);
         drawThickLine(g, outerX, outerY, thickness, positions[2][index + 4 & 15] + (GameScreen.screenWidth >> 1), positions[2][index + 5 & 15] + centerY, thickness);
         drawThickLine(g, outerX, outerY, thickness, positions[0][0] + (GameScreen.screenWidth >> 1), positions[0][1] + centerY, thickness);
      }

   }

   // draws a line whose thickness changes linearly from width1 to width2, edges kept in 8-bit fixed point
   private static void drawThickLine(Graphics g, int x1, int y1, int width1, int x2, int y2, int width2) {
      int dx;
      if((dx = x1 - x2) < 0) {
         dx = -dx;
      }

      int dy;
      if((dy = y1 - y2) < 0) {
         dy = -dy;
      }

      int swap;
      int length;
      // Steps along the longer axis so each column or row gets one span; the endpoints are swapped
      // so the loop always counts upward.
      if(dx > dy) {
         if(x2 - x1 < 0) {
            swap = x2;
            x2 = x1;
            x1 = swap;
            swap = y2;
            y2 = y1;
            y1 = swap;
            swap = width2;
            width2 = width1;
            width1 = swap;
         }

         length = x2 - x1;
         // Edges are in 8-bit fixed point: +128 moves to the pixel centre and width << 7 is half
         // the width, so y = 10 with width 4 gives top 2176 and bottom 3200, a 4 pixel span from
         // row 8.
         int top = (y1 << 8) + 128 - (width1 << 7);
         int bottom = top + (width1 << 8);
         int endTop = (y2 << 8) + 128 - (width2 << 7);
         int endBottom = endTop + (width2 << 8);
         int topStep = 0;
         int bottomStep = 0;
         // Steps are per pixel along the axis; at zero length the loop below draws nothing, and
         // the end pixel x2 itself is never filled.
         if(length > 0) {
            topStep = (endTop - top) / length;
            bottomStep = (endBottom - bottom) / length;
         }

         while(x1 < x2) {
            g.fillRect(x1, top >> 8, 1, bottom - top >> 8);
            top += topStep;
            bottom += bottomStep;
            ++x1;
         }
      } else {
         if(y2 - y1 < 0) {
            swap = x2;
            x2 = x1;
            x1 = swap;
            swap = y2;
            y2 = y1;
            y1 = swap;
            swap = width2;
            width2 = width1;
            width1 = swap;
         }

         // Same as the branch above with the roles of x and y exchanged.
         length = y2 - y1;
         int left = (x1 << 8) + 128 - (width1 << 7);
         int right = left + (width1 << 8);
         int endLeft = (x2 << 8) + 128 - (width2 << 7);
         int endRight = endLeft + (width2 << 8);
         int leftStep = 0;
         int rightStep = 0;
         if(length > 0) {
            leftStep = (endLeft - left) / length;
            rightStep = (endRight - right) / length;
         }

         while(y1 < y2) {
            g.fillRect(left >> 8, y1, right - left >> 8, 1);
            left += leftStep;
            right += rightStep;
            ++y1;
         }
      }

   }

   public final void refresh() {
      // Candidates are not saved, so while a choice is pending they are rebuilt from ring and
      // slot.
      if(this.state == 2) {
         this.findCandidates();
      }

   }

   public final int getState() {
      return this.state;
   }

   public final void onHit() {
      // The current slot is closed with 4; a hit on the centre ends play in state 4.
      this.slots[this.ring][this.slot] = 4;
      if(this.ring != 0) {
         // On the outer ring, one open slot left starts its level directly, several resume
         // spinning from the current slot at full speed, and none ends play.
         if(this.ring == this.slots.length - 1) {
            int open = 0;
            int lastOpen = -1;

            int k;
            for(k = 0; k < this.slots[this.ring].length; ++k) {
               if(this.slots[this.ring][k] < 3) {
                  ++open;
                  lastOpen = k;
               }
            }

            if(open == 1) {
               this.slot = lastOpen;
               this.startLevel();
               return;
            }

            if(open != 0) {
               this.state = 0;
               this.angle = this.slot << 10;
               this.speed = 1024;
               return;
            }
         } else {
            // On an inner ring the cursor returns to the slot it came from and that slot's open
            // neighbours are offered again.
            this.ring = this.prevRing;
            this.slot = this.prevSlot;
            this.findCandidates();
            if(candidateCount > 0) {
               this.state = 2;
               return;
            }
         }
      }

      this.state = 4;
   }

   public final void onLevelCompleted() {
      // Completing the centre gives state 5; elsewhere the open neighbours are offered, or play
      // ends in state 4 when there are none.
      this.slots[this.ring][this.slot] = 3;
      if(this.ring == 0) {
         this.state = 5;
      } else {
         this.findCandidates();
         if(candidateCount > 0) {
            this.state = 2;
         } else {
            this.state = 4;
         }

      }
   }

   // collects the open slots adjacent to the current one
   private void findCandidates() {
      candidateCount = 0;
      switch(this.ring) {
      case 1:
         // Ring-1 slot j links to the centre and to ring-2 slots 2j to 2j + 2, e.g. slot 3 gives
         // 6, 7 and 8, where 8 wraps to 0.
         int outer = this.slot << 1;
         this.addCandidate(0, 0);
         this.addCandidate(2, outer);
         this.addCandidate(2, outer + 1);
         this.addCandidate(2, outer + 2);
         return;
      case 2:
         // Even ring-2 slots touch two ring-1 slots and odd ones only one; every ring-2 slot also
         // touches its two ring-2 neighbours and outer slots s - 1 and s.
         if((this.slot & 1) == 0) {
            this.addCandidate(1, (this.slot >> 1) - 1);
         }

         this.addCandidate(1, this.slot >> 1);
         this.addCandidate(2, this.slot - 1);
         this.addCandidate(2, this.slot + 1);
         this.addCandidate(3, this.slot - 1);
         this.addCandidate(3, this.slot);
         return;
      case 3:
         // Outer slot t links inward to ring-2 slots t and t + 1; the centre has no neighbours, so
         // ring 0 yields none.
         this.addCandidate(2, this.slot);
         this.addCandidate(2, this.slot + 1);
         break;
      default:
         break;
      }
   }

   private void addCandidate(int targetRing, int targetSlot) {
      // Wraps by at most one lap, enough for the offsets of -1 to +2 used above; closed slots (3
      // or more) are skipped.
      if(targetSlot >= this.slots[targetRing].length) {
         targetSlot -= this.slots[targetRing].length;
      } else if(targetSlot < 0) {
         targetSlot += this.slots[targetRing].length;
      }

      if(this.slots[targetRing][targetSlot] < 3) {
         this.candidates[candidateCount][0] = targetRing;
         this.candidates[candidateCount][1] = targetSlot;
         ++candidateCount;
      }

   }

   public final void update() {
      if(this.state == 0 || this.state == 1) {
         // angle is a slot index in 10-bit fixed point
         int limit = this.slots[this.ring].length << 10;

         // Advances at least one step and keeps stepping past closed slots, so the cursor only
         // rests on open ones.
         do {
            this.angle += this.speed;
            if(this.angle >= limit) {
               this.angle -= limit;
            }

            this.slot = this.angle >> 10;
         } while(this.slots[this.ring][this.slot] >= 3);

         if(this.state == 1) {
            // Losing 16 per update, a full speed of 1024 stops after 64 updates; the resting slot
            // is remembered so a hit can return to it.
            this.speed -= 16;
            this.prevRing = this.ring;
            this.prevSlot = this.slot;
            if(this.speed <= 0) {
               this.startLevel();
            }
         }

      }
   }

   private void startLevel() {
      this.state = 3;
      // Slot types 0 to 2 pick one of the season's three levels from LEVEL_ORDER.
      int index = this.season * 3 + this.slots[this.ring][this.slot];
      SolitaireGame.levelIndex = LEVEL_ORDER[index];
      SolitaireGame.levelFlag = 2;
   }

   /**
    * Draws rings from the outside in, using the slot value as the sprite frame; the cursor marker
    * (frame 6) and the candidate markers sit with their bottom edge on the slot centre.
    */
   public final void drawBoard(Graphics g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      Sprite slotSprite = GraphicsResources.sprites[5];
      int centerX = GameScreen.screenWidth >> 1;
      int centerY = GameScreen.screenHeight >> 1;

      int r;
      int k;
      for(r = positions.length - 1; r >= 0; --r) {
         for(k = 0; k < positions[r].length; k += 2) {
            slotSprite.setFrame(this.slots[r][k >> 1]);
            slotSprite.setPosition(centerX + positions[r][k] - (((Layer)slotSprite).getWidth() >> 1), centerY + positions[r][k + 1] - (((Layer)slotSprite).getHeight() >> 1));
            slotSprite.paint(g);
            if(r == this.ring && (k >> 1) == this.slot) {
               Sprite marker;
               (marker = GraphicsResources.sprites[15]).setFrame(6);
               marker.setPosition(centerX + positions[r][k] - (((Layer)marker).getWidth() >> 1), centerY + positions[r][k + 1] - ((Layer)marker).getHeight());
               marker.paint(g);
            }
         }
      }

      Sprite marker = GraphicsResources.sprites[15];
      int markerCenterY = GameScreen.screenHeight >> 1;

      for(k = 0; k < candidateCount; ++k) {
         int targetRing = this.candidates[k][0];
         int offset = this.candidates[k][1] << 1;
         int x = (GameScreen.screenWidth >> 1) + positions[targetRing][offset];
         int y = markerCenterY + positions[targetRing][offset + 1];
         // Marker frame k corresponds to digit key k + 1 in onKey.
         marker.setFrame(k);
         marker.setPosition(x - (((Layer)marker).getWidth() >> 1), y - ((Layer)marker).getHeight());
         marker.paint(g);
      }

   }

   public final void onKey(int key) {
      switch(this.state) {
      // Any key while spinning starts the slow-down; keys are ignored while slowing.
      case 0:
         this.state = 1;
         return;
      case 1:
         return;
      case 2:
         // digit keys pick one of the numbered candidates
         key -= 48;
         // Key codes are taken as characters, so '2' (50) becomes 2 and selects candidate index 1;
         // clearing the count hides the markers before the level starts.
         if(key >= 1 && key <= candidateCount) {
            key -= 1;
            this.prevRing = this.ring;
            this.prevSlot = this.slot;
            this.ring = this.candidates[key][0];
            this.slot = this.candidates[key][1];
            candidateCount = 0;
            this.startLevel();
         }

         return;
      default:
      }
   }

   /**
    * Reads exactly what save writes, in the same order; the slot arrays must already have their
    * ring sizes, which the constructor sets.
    */
   public final void load(DataInputStream stream) throws IOException {
      for(int r = 0; r < this.slots.length; ++r) {
         for(int k = 0; k < this.slots[r].length; ++k) {
            this.slots[r][k] = stream.readByte();
         }
      }

      this.state = stream.readInt();
      this.ring = stream.readInt();
      this.slot = stream.readInt();
      this.prevRing = stream.readInt();
      this.prevSlot = stream.readInt();
      this.speed = stream.readInt();
      this.angle = stream.readInt();
      this.season = stream.readInt();
   }

   /**
    * Slot bytes ring by ring, then eight ints; candidates are not stored, which refresh makes up
    * for.
    */
   public final void save(DataOutputStream stream) throws IOException {
      for(int r = 0; r < this.slots.length; ++r) {
         for(int k = 0; k < this.slots[r].length; ++k) {
            stream.writeByte(this.slots[r][k]);
         }
      }

      stream.writeInt(this.state);
      stream.writeInt(this.ring);
      stream.writeInt(this.slot);
      stream.writeInt(this.prevRing);
      stream.writeInt(this.prevSlot);
      stream.writeInt(this.speed);
      stream.writeInt(this.angle);
      stream.writeInt(this.season);
   }
}
