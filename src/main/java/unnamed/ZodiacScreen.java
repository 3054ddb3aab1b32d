/*
 * Runs four screen roles, picked by the constructor overload through kind: the main menu with its
 * splash and title (no arguments), a profile editor for one stored Person (int), a multiple-choice
 * quiz (byte) and the profile list with score bars (char). Every lifecycle and frame method
 * (onVisibleChanged, onEnter, start, stop, onKey, update, draw, onLeave) branches on kind first,
 * and many instance fields carry a different meaning in each role. Roles hand off through
 * GameLoop.instance.nextScene and the shared App.quizScreen and App.listScreen instances, whose
 * fields the menu and editor set before switching. Static fields hold what must outlive one
 * instance: the menu state, the scrolling background position and the quiz answers, which the menu
 * scores after a test returns.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZodiacScreen extends Screen {

   /**
    * Main-menu state shared by all instances. 1 loads the splash images, 2 waits for a sound
    * choice, 3 animates the splash, 4 waits on the title, 5 browses the menus, 6 rolls the about
    * text, 7 scrolls a help, consequence or result text, and 8 waits for a test to come back. The
    * no-argument constructor sets it back to 1.
    */
   private static byte menuState;
   /**
    * Maps a logical menu entry number to its row in lines. Entry 6 maps to -1 and each later entry
    * sits one row lower, so menuIndex[9] is 8 and menuIndex[7] is 6.
    */
   private byte[] menuIndex;
   private String[] lines;
   private byte selectedRow;
   /**
    * Reused by role. Menu: pixel offset of the selected row, 15 pixels per row, eased toward
    * target. Editor: 1 while choosing a row, 2 while editing it. Quiz: 0 sets the hint, 1 loads
    * the next question, 2 waits for an answer. List: read by the back key in the details view,
    * where 0 leaves for the main screen.
    */
   private int phase;
   /**
    * Menu: pixel offset the highlight moves to. Editor: index of the edited item, where 0 is the
    * owner. Quiz: item that receives the answers, or -1 for none. List: view mode, 0 browsing, 1
    * details, 3 delete confirmation.
    */
   private int target;
   /**
    * Menu: y of the first row inside the clipped list, set to Integer.MAX_VALUE to make draw
    * measure the layout again. List: width of the score bars, 0 until the first details draw
    * computes it.
    */
   private int offset;
   private int minOffset;
   /**
    * Editor: focused row, 0 avatar, 1 name, 2 birth date, 3 compatibility test. Menu: largest
    * allowed offset. List: scroll position, in pixels, that position eases toward.
    */
   private int focus;
   /**
    * Menu: row in lines of the first shown entry. Editor: working day of month.
    */
   private byte first;
   /**
    * Menu: number of shown rows. Editor: digit slot under the date cursor, 0 to 7. Quiz: number of
    * answers of the current question.
    */
   private byte count;
   /**
    * Menu: cursor x, Integer.MAX_VALUE until the first draw places it. List: index of the selected
    * row.
    */
   private int cursorX;
   private int targetX;
   private int scroll;
   /**
    * Menu: scroll speed of text in state 7, from -5 to 5. Editor: working month.
    */
   private byte speed;
   private byte testNumber;
   private String resource;
   private Image logo;
   private int timer;
   private Image ball;
   /**
    * The two splash balls rest at height 13. The list reuses ballY as its last row index and
    * secondBallY as its first row index, which is the placeholder row 0.
    */
   private int ballY;
   /**
    * Splash: fall speed of the first ball. Editor: slot in avatars. Quiz: line index of the
    * current question. List: current scroll in pixels.
    */
   private int position;
   private int secondBallY;
   private int secondBallSpeed;
   /**
    * Static so the tiled background keeps its scroll position from one screen to the next. Both
    * coordinates drop by one on each drawBackground call.
    */
   private static int backgroundX;
   private static int backgroundY;
   private static byte backgroundFrame;
   // -1: profile editor, 1: test, 2: profile list, otherwise the main menu
   private int kind;
   private Person person;
   /**
    * Avatar frame codes. A Person's lineHeight field holds one of these codes, and the editor
    * walks the table by slot index.
    */
   private static int[] avatars;
   private short year;
   private boolean finished;
   private Screen returnScreen;
   private String[][] wrapped;
   private static int answerCount;
   /**
    * Answers of the running quiz, each from 1 to 9, written from index 0 by onKey. Static so the
    * main menu can count them after a test returns.
    */
   private static byte[] answers;
   private String resumeMidi;
   private static int answerX;
   private static int answerWidth;
   private static int questionWidth;
   /**
    * Placeholder drawn as row 0 of the profile list. It is made once, on first use, with the name
    * textLines[17].
    */
   private static Person newEntry = null;

   static {
      answers = new byte[32];
      answerX = 0;
      answerWidth = 0;
      questionWidth = 0;
      avatars = new int[]{100, 110, 120, 130, 140, 150, 200, 210, 220, 230, 240, 250};
      backgroundX = 0;
      backgroundY = 0;
      backgroundFrame = 7;
   }

   /**
    * Main-menu instance; kind stays 0. Setting menuState to 1 restarts the splash on the next
    * update. The Integer.MAX_VALUE cursor makes the first menu draw place the cursor without
    * sliding in.
    */
   public ZodiacScreen() {
      this.resource = null;
      menuState = 1;
      this.cursorX = Integer.MAX_VALUE;
      this.selectedRow = 0;
      this.menuIndex = null;
      App.setHint(null, null);
   }

   /**
    * Shows the logical entries firstEntry to lastEntry with selectedEntry highlighted, all
    * translated to rows through menuIndex. Example: openMenu(9, 11, 9) gives first 8, count 3 and
    * selectedRow 0. Setting phase equal to target makes the highlight jump instead of sliding.
    * Offset Integer.MAX_VALUE forces draw to recompute the scroll limits for the new row count.
    */
   private void openMenu(int firstEntry, int lastEntry, int selectedEntry) {
      this.first = this.menuIndex[firstEntry];
      this.count = (byte)(this.menuIndex[lastEntry] - this.menuIndex[firstEntry] + 1);
      this.selectedRow = (byte)(this.menuIndex[selectedEntry] - this.first);
      this.offset = Integer.MAX_VALUE;
      this.target = this.phase = this.selectedRow * 15;
   }

   /**
    * Loads a text resource, wrapped to the view width minus 5, as App's scroll text and switches
    * to state 7. Scroll and speed start at 0, so the text starts at its top and is still. Clearing
    * keyState drops the select press that opened it.
    */
   private void showText(String path) {
      System.gc();
      App.setScrollText(App.menuFont, App.wrapText(path, App.menuFont, App.viewWidth - 5), App.viewWidth, App.viewHeight - App.hintHeight);
      GameLoop.instance.keyState = 0;
      this.speed = 0;
      this.scroll = 0;
      menuState = 7;
   }

   /**
    * Covers the whole screen with 150-pixel tiles of sprite frame backgroundFrame, offset by the
    * shared scroll position, then moves the position one pixel up and left for the next draw.
    */
   private static void drawBackground(Graphics g) {
      int column = backgroundX / 150;
      // Java division truncates toward zero, so a negative coordinate needs one less to get the
      // floor. Example: backgroundX -10 gives column -1 and startX 10 - 150 = -140, so the first
      // tile starts left of the screen.
      if(backgroundX < 0) {
         --column;
      }

      int row = backgroundY / 150;
      if(backgroundY < 0) {
         --row;
      }

      int startX = -backgroundX + column * 150;

      for(int y = -backgroundY + row * 150; y < App.screenHeight; y += 150) {
         for(int x = startX; x < App.screenWidth; x += 150) {
            App.sprites.drawFrame(g, backgroundFrame, x, y, 0);
         }
      }

      --backgroundX;
      --backgroundY;
   }

   /**
    * Editor for item index. Day, month and year are copied into first, speed and year, so the back
    * key can drop date edits. One text field holding the name is placed under the name label at y
    * 110. position becomes the avatars slot whose code equals person.lineHeight, searched from the
    * end, and ends at -1 when no slot matches.
    */
   private ZodiacScreen(int index) {
      super();
      this.kind = -1;
      this.focus = 0;
      this.resource = null;
      this.target = index;
      this.person = App.getItem(index);
      App.resetFields(1);
      App.cellFont = App.menuFont;
      App.addField(40, 110 + App.gameFont.lineHeight + 3, this.person.name, 10);
      this.first = this.person.dayOfMonth;
      this.speed = this.person.monthOfYear;
      this.year = this.person.year;
      this.position = avatars.length - 1;

      while(this.position >= 0 && avatars[this.position] != this.person.lineHeight) {
         --this.position;
      }

      this.phase = 1;
      this.focus = 0;
   }

   /**
    * Advances the editor by one update. In phase 1 the up and down masks move focus, select opens
    * the focused row and back leaves. In phase 2 the focus decides the handler: the avatar
    * carousel for 0 and the date digits for 2. For focus 1 nothing happens here, because onKey
    * passes the keys to the text field.
    */
   private void updateEdit() {
      // Returning here also skips the App.lastItem tick at the end, so the cursor animations stop
      // while paused.
      if(App.pausePrompt) {
         return;
      }
      short keys = GameLoop.instance.keyState;
      if(this.phase == 1) {
         if((keys & 257) != 0) {
            if(this.focus > 0) {
               --this.focus;
            }

            GameLoop.instance.keyState = 0;
         } else if((keys & 514) != 0) {
            if(this.focus < 3) {
               ++this.focus;
            }

            GameLoop.instance.keyState = 0;
         } else if((keys & 12288) != 0) {
            GameLoop.instance.keyState = 0;
            switch(this.focus) {
            case 0:
               this.phase = 2;
               break;
            case 1:
               App.startField(0);
               this.phase = 2;
               break;
            case 2:
               this.count = 0;
               this.phase = 2;
               break;
            case 3:
               // Row 3 runs the compatibility quiz for this item, and the quiz comes back to this
               // editor when it ends or is cancelled.
               App.quizScreen.setSource(this.target, "/compat");
               App.quizScreen.returnScreen = this;
               GameLoop.instance.nextScene = App.quizScreen;
               break;
            default:
               break;
            }
         } else if((keys & 16384) != 0) {
            GameLoop.instance.keyState = 0;
            // Item 0 is opened from the main menu and any other item from the list, so back
            // returns to where the editor came from.
            if(this.target != 0) {
               GameLoop.instance.nextScene = App.listScreen;
            } else {
               GameLoop.instance.nextScene = App.mainScreen;
            }
         }
      } else if(this.focus == 0) {
         // Left and right step through the avatar slots with wrap-around: slot 0 minus one becomes
         // the last slot.
         if((keys & 1028) != 0) {
            if(--this.position < 0) {
               this.position = avatars.length - 1;
            }
         } else if((keys & 2056) != 0 && ++this.position >= avatars.length) {
            this.position = 0;
         }

         if((keys & 12288) != 0) {
            GameLoop.instance.keyState = 0;
            // Select stores the chosen code in the person and saves at once. The keyState reset
            // below runs on every update in this mode, so a back press is dropped here.
            this.person.lineHeight = avatars[this.position];
            App.saveItems();
            this.phase = 1;
         }

         GameLoop.instance.keyState = 0;
      } else if(this.focus == 2) {
         if((keys & 1028) != 0) {
            if(this.count > 0) {
               --this.count;
            }
         } else if((keys & 2056) != 0) {
            if(this.count < 7) {
               ++this.count;
            }
         } else if((keys & 257) != 0) {
            // A raise is skipped when it would pass 31 for the day, 12 for the month or 3000 for
            // the year. Example: day 25 with slot 0 would give 35, so it stays 25, while day 5
            // becomes 15.
            switch(this.count) {
            case 0:
               if(this.first + 10 <= 31) {
                  this.first = (byte)(this.first + 10);
               }
               break;
            case 1:
               if(this.first + 1 <= 31) {
                  this.first = (byte)(this.first + 1);
               }
               break;
            case 2:
               if(this.speed + 10 <= 12) {
                  this.speed = (byte)(this.speed + 10);
               }
               break;
            case 3:
               if(this.speed + 1 <= 12) {
                  this.speed = (byte)(this.speed + 1);
               }
               break;
            case 4:
               if(this.year + 1000 <= 3000) {
                  this.year = (short)(this.year + 1000);
               }
               break;
            case 5:
               if(this.year + 100 <= 3000) {
                  this.year = (short)(this.year + 100);
               }
               break;
            case 6:
               if(this.year + 10 <= 3000) {
                  this.year = (short)(this.year + 10);
               }
               break;
            case 7:
               if(this.year + 1 <= 3000) {
                  this.year = (short)(this.year + 1);
               }
               break;
            default:
               break;
            }

            // A month or year change can leave a day that the month lacks. The day is then clamped
            // into 1 to App.daysInMonth(month, year).
            if(!App.isValidDate(this.first, this.speed, this.year)) {
               this.first = (byte)App.clamp(this.first, 1, App.daysInMonth(this.speed, this.year));
            }
         } else if((keys & 514) != 0) {
            switch(this.count) {
            case 0:
               // A lowering step is skipped when the day or month would drop to 0 or below, or the
               // year below 1000.
               if(this.first - 10 > 0) {
                  this.first = (byte)(this.first - 10);
               }
               break;
            case 1:
               if(this.first - 1 > 0) {
                  this.first = (byte)(this.first - 1);
               }
               break;
            case 2:
               if(this.speed - 10 > 0) {
                  this.speed = (byte)(this.speed - 10);
               }
               break;
            case 3:
               if(this.speed - 1 > 0) {
                  this.speed = (byte)(this.speed - 1);
               }
               break;
            case 4:
               if(this.year - 1000 >= 1000) {
                  this.year = (short)(this.year - 1000);
               }
               break;
            case 5:
               if(this.year - 100 >= 1000) {
                  this.year = (short)(this.year - 100);
               }
               break;
            case 6:
               if(this.year - 10 >= 1000) {
                  this.year = (short)(this.year - 10);
               }
               break;
            case 7:
               if(this.year - 1 >= 1000) {
                  this.year = (short)(this.year - 1);
               }
               break;
            default:
               break;
            }

            if(!App.isValidDate(this.first, this.speed, this.year)) {
               this.first = (byte)App.clamp(this.first, 1, App.daysInMonth(this.speed, this.year));
            }
         } else if((keys & 12288) != 0) {
            // Select writes the working date back to the person and saves.
            this.person.dayOfMonth = this.first;
            this.person.monthOfYear = this.speed;
            this.person.year = this.year;
            App.saveItems();
            // The values derived from the date are set back to -1.
            this.person.birthScore = -1;
            this.person.zodiacScore = -1;
            this.person.age = -1;
            this.person.sign = -1;
            // Item 0 is the owner, and each other person's scores are measured against the owner,
            // so a new owner birth date also sets their birth and zodiac scores to -1.
            if(this.target == 0) {
               for(int i = 1; i < App.getItemCount(); ++i) {
                  Person other = App.getItem(i);
                  App.getItem(i).birthScore = -1;
                  other.zodiacScore = -1;
               }
            }

            this.phase = 1;
         } else if((keys & 16384) != 0) {
            // Back drops the working date by copying the stored one again.
            this.first = this.person.dayOfMonth;
            this.speed = this.person.monthOfYear;
            this.year = this.person.year;
            this.phase = 1;
         }

         GameLoop.instance.keyState = 0;
      }

      // Frame counter read as App.lastItem & 3 to make the cursors bob.
      ++App.lastItem;
   }

   /**
    * Paints the editor: the background, the avatar with its overlay frame 4, the name, date and
    * test labels at y 5, 110, 170 and 230, the text field, the pointer on the focused row, and
    * either the hint bar or the pause strip.
    */
   private void drawEdit(Graphics g) {
      App.paintScreen(g);
      backgroundFrame = 7;
      drawBackground(g);
      App.gameFont.drawString(g, App.textLines[7], 40, 5, 0);
      if(this.focus == 0 && this.phase == 2) {
         // While the avatar is being picked, a strip of avatars 70 pixels apart is drawn with the
         // current slot at the centre. Example: halfViewWidth 88 gives shift 2, so drawing starts
         // at x -52 with the slot two before the current one, wrapping past the start of the
         // table.
         int shift = App.halfViewWidth / 70 + 1;
         int x = App.halfViewWidth - shift * 70;
         int index;
         if((index = this.position - shift) < 0) {
            index = avatars.length + index;
         }

         while(x < App.viewWidth + 35) {
            App.avatarSprites.drawFrame(g, App.avatarSprites.findFrame(avatars[index]), x, 60, 0);
            x += 70;
            ++index;
            if(index >= avatars.length) {
               index = 0;
            }
         }
      } else {
         App.avatarSprites.drawFrame(g, App.avatarSprites.findFrame(avatars[this.position]), App.halfViewWidth, 60, 0);
      }

      App.sprites.drawFrame(g, 4, App.halfViewWidth, 60, 0);
      App.gameFont.drawString(g, App.textLines[8], 40, 110, 0);
      App.gameFont.drawString(g, App.textLines[9], 40, 170, 0);
      int y = 170 + (App.gameFont.lineHeight + 3);
      App.drawDate(g, this.first, this.speed, this.year, 40, y, App.menuFont);
      App.gameFont.drawString(g, App.textLines[10], 40, 230, 0);
      if(this.phase == 2 && this.focus == 2) {
         int digitWidth = App.menuFont.glyphWidth('0');
         // The marker sits under the digit of slot count. Example: slot 5, the hundreds of the
         // year, is 40 + 5 digit widths + 2 slash widths from the left edge, then half a digit
         // further to reach the digit's centre.
         int x = 40 + this.count * digitWidth;
         // skip the date separators
         if(this.count > 1) {
            x += App.menuFont.glyphWidth('/');
         }

         if(this.count > 3) {
            x += App.menuFont.glyphWidth('/');
         }

         App.sprites.drawFrame(g, 3, x + (digitWidth >> 1), y + App.menuFont.lineHeight + (App.lastItem & 3), 0);
      }

      App.paintFields(g);
      // The pointer's y matches the label of the focused row.
      switch(this.focus) {
      case 0:
         y = 5;
         break;
      case 1:
         y = 110;
         break;
      case 2:
         y = 170;
         break;
      case 3:
         y = 230;
         break;
      default:
         break;
      }

      int cursorY = y + (App.gameFont.lineHeight >> 1);
      // In phase 1 the pointer bobs sideways to show it can move; while a row is being edited it
      // stays still.
      if(this.phase == 1) {
         App.sprites.drawFrame(g, 1, 40 - (App.lastItem & 3), cursorY, 0);
      } else {
         App.sprites.drawFrame(g, 1, 40, cursorY, 0);
      }

      // The hint pair depends on what keys do now: choosing a row, editing with no open text
      // field, or typing into the name field.
      if(this.phase == 1) {
         App.setHint(App.textLines[20], App.textLines[5]);
      } else if(App.activeField == -1) {
         App.setHint(App.textLines[4], App.textLines[21]);
      } else {
         App.setHint(App.textLines[4], App.textLines[22]);
      }

      // The pause strip across the bottom replaces the hint bar until onKey resumes.
      if(App.pausePrompt) {
         App.applyViewport(g, 2, 2);
         g.setColor(0);
         g.fillRect(0, App.viewHeight - App.menuFont.lineHeight - 2, App.viewWidth, App.menuFont.lineHeight + 2);
         App.menuFont.drawString(g, App.textLines[0], App.halfViewWidth, App.viewHeight - 1, 33);
      } else {
         App.paintHint(g);
      }

   }

   /**
    * Quiz instance. setSource must run before it is entered, because start loads the resource path
    * and onEnter reads target.
    */
   public ZodiacScreen(byte unused) {
      super();
      this.kind = 1;
      this.resumeMidi = null;
   }

   /**
    * Index -1 gives a test whose answers are stored in no person. Path names the question resource
    * that start loads.
    */
   private void setSource(int index, String path) {
      this.target = index;
      this.resource = path;
   }

   /**
    * Steps the quiz. Phase 0 sets the hint once. Phase 1 moves past the question just answered,
    * ends the quiz at the end of the text, or else wraps the next question and its answers into
    * wrapped and moves to phase 2, where onKey waits for a digit.
    */
   private void updateQuiz() {
      if(App.pausePrompt) {
         return;
      }
      switch(this.phase) {
      case 0:
         App.setHint(null, App.textLines[21]);
         this.phase = 1;
         return;
      case 1:
         if(this.count != 0) {
            this.position += this.count + 2;
         }

         // Passing the last line marks the quiz finished, which the main menu checks in state 8
         // before it shows a result.
         if(this.position >= this.lines.length) {
            this.finished = true;
            if(this.target != -1) {
               // Answers are copied into the person in order. The person's match score, and for
               // the owner every other person's too, is set to -1, since match scores compare
               // against the owner.
               for(int i = 0; i < answerCount; ++i) {
                  this.person.data[i] = answers[i];
               }

               this.person.matchScore = -1;
               if(this.target == 0) {
                  for(int i = 1; i < App.getItemCount(); ++i) {
                     App.getItem(i).matchScore = -1;
                  }
               }

               App.saveItems();
            }

            GameLoop.instance.keyState = 0;
            GameLoop.instance.nextScene = this.returnScreen;
            return;
         }

         // Widths are computed once, since the static answerWidth stays non-zero afterwards. On
         // views at least 147 high the question gets 173 pixels beside the sign picture; otherwise
         // it gets the full width minus 4.
         if(answerWidth == 0) {
            if(App.viewHeight >= 147) {
               questionWidth = 173;
            } else {
               questionWidth = App.viewWidth - 4;
            }

            // Answer boxes start right of the widest number label, 5 + width of "0)" + 2, and end
            // 5 pixels before the view's right edge.
            answerX = 5 + App.menuFont.textWidth("0)") + 2;
            answerWidth = App.viewWidth - answerX - 5;
         }

         this.count = 0;

         // a question and its answers run up to the next line starting with '*'
         while(this.lines[this.position + this.count].charAt(0) != '*') {
            // The question, at count 0, wraps to questionWidth and each answer to answerWidth.
            // Each block must end with a '*' line, and wrapped has room for seven lines in a
            // block.
            this.wrapped[this.count] = App.wrapBytes(this.lines[this.position + this.count].getBytes(), App.menuFont, this.count == 0?questionWidth:answerWidth);
            ++this.count;
         }

         // Dropping the question line leaves count as the number of answers, which limits the
         // digit keys onKey accepts.
         --this.count;
         this.phase = 2;
         break;
      default:
         break;
      }

   }

   /**
    * Paints the current question while phase is 2: the question at the top, then one numbered,
    * framed box per answer, stacked downward. The hint bar or pause strip is painted in every
    * phase.
    */
   private void drawQuiz(Graphics g) {
      // After a resize or a return to view, the whole screen is cleared once before painting in
      // the view.
      if(!App.screenReady) {
         App.updateScreenSize();
         App.applyViewport(g, 1, 1);
         g.setColor(0);
         g.fillRect(0, 0, App.screenWidth, App.screenHeight);
      }

      switch(this.phase) {
      case 2:
         App.applyViewport(g, 2, 2);
         backgroundFrame = 8;
         drawBackground(g);
         int x;
         int y;
         // Tall views draw the person's sign picture at the top and centre the question in a
         // 52-pixel band to its right. Example: 2 lines of 12 pixels give y = 4 + (52 - 24 >> 1) =
         // 18.
         if(App.viewHeight >= 147) {
            this.person.drawSign(g, 0);
            x = 63;
            y = 4 + (52 - this.wrapped[0].length * App.menuFont.lineHeight >> 1);
         } else {
            // Short views draw the question in a framed box across the top, as high as its lines
            // plus 2.
            int height = this.wrapped[0].length * App.menuFont.lineHeight + 2;
            g.setColor(328512);
            g.fillRect(0, 0, App.viewWidth - 1, height);
            g.setColor(16774656);
            g.drawRect(0, 0, App.viewWidth - 1, height);
            x = 1;
            y = 1;
         }

         for(int i = 0; i < this.wrapped[0].length; ++i) {
            App.menuFont.drawString(g, this.wrapped[0][i], x, y, 0);
            y += App.menuFont.lineHeight;
         }

         int top;
         // Answers start 5 pixels below the sign picture on tall views, or below the question box
         // on short ones.
         if(App.viewHeight >= 147) {
            top = Person.getFrameHeight() + 5;
         } else {
            top = this.wrapped[0].length * App.menuFont.lineHeight + 5;
         }

         for(int answer = 1; answer < this.count + 1; ++answer) {
            // Each box is as high as its wrapped lines plus 4, and text is inset by 3. After a
            // box, top has moved by its height plus 5 pixels of gap.
            int height = this.wrapped[answer].length * App.menuFont.lineHeight + 4;
            App.menuFont.drawString(g, (new StringBuffer()).append(answer).append(")").toString(), 5, top + 3, 0);
            g.setColor(328512);
            g.fillRect(answerX, top, answerWidth, height);
            g.setColor(16774656);
            g.drawRect(answerX, top, answerWidth, height);
            top += 3;

            for(int i = 0; i < this.wrapped[answer].length; ++i) {
               App.menuFont.drawString(g, this.wrapped[answer][i], answerX + 3, top, 0);
               top += App.menuFont.lineHeight;
            }

            top += 5;
         }
         break;
      default:
         break;
      }

      if(App.pausePrompt) {
         App.applyViewport(g, 2, 2);
         g.setColor(0);
         g.fillRect(0, App.viewHeight - App.menuFont.lineHeight - 2, App.viewWidth, App.menuFont.lineHeight + 2);
         App.menuFont.drawString(g, App.textLines[0], App.halfViewWidth, App.viewHeight - 1, 33);
      } else {
         App.paintHint(g);
      }
   }

   /**
    * List instance. An offset of 0 makes the first details draw measure the bar layout.
    */
   public ZodiacScreen(char unused) {
      super();
      this.kind = 2;
      this.resource = null;
      this.offset = 0;
      this.targetX = 0;
   }

   /**
    * Hiding the screen pauses it once. pausePrompt is the pause flag that update and draw
    * check, and the playing tune is remembered for onKey to restart. Showing the screen forces the
    * next draw to resize and clear.
    */
   public final void onVisibleChanged(boolean visible) {
      if(this.kind != 2) {
         // The quiz keeps the tune in resumeMidi because its resource field holds the question
         // path that start reads; the other roles keep it in resource.
         if(this.kind == 1) {
            if(visible) {
               App.screenReady = false;
            } else if(!App.pausePrompt) {
               App.pausePrompt = true;
               this.resumeMidi = App.currentMidi;
               App.stopMidi();
               GameLoop.instance.paused = true;
            }
         } else if(this.kind != -1) {
            if(visible) {
               App.screenReady = false;
            } else if(!App.pausePrompt) {
               App.pausePrompt = true;
               this.resource = App.currentMidi;
               App.stopMidi();
               GameLoop.instance.paused = true;
            }
         } else if(visible) {
            App.screenReady = false;
         } else if(!App.pausePrompt) {
            App.pausePrompt = true;
            this.resource = App.currentMidi;
            App.stopMidi();
            GameLoop.instance.paused = true;
         }
      } else if(visible) {
         App.screenReady = false;
      } else if(!App.pausePrompt) {
         App.pausePrompt = true;
         this.resource = App.currentMidi;
         App.stopMidi();
         GameLoop.instance.paused = true;
      }

   }

   public final boolean onEnter() {
      if(this.kind != 2) {
         if(this.kind == 1) {
            this.person = App.getItem(this.target != -1?this.target:0);
            this.position = 1;
            this.count = 0;
            answerCount = 0;
            this.finished = false;
            this.phase = 0;
         } else if(this.kind != -1) {
            // Leaving menuState 1 alone makes the splash start the music in state 3. In any other
            // state the menu tune starts on entry.
            App.lastItem = 0;
            if(menuState != 1) {
               App.playMidi("/main.mid", -1);
            }

            App.screenReady = false;
         }
      } else {
         // The popup entries for the details view are loaded once and kept across entries.
         if(this.lines == null) {
            this.lines = App.wrapText("/menuedit.txt", null, 0);
         }

         App.setHint(null, App.textLines[5]);
      }

      return true;
   }

   public final void start() {
      if(this.kind != 2) {
         if(this.kind == 1) {
            // The question text is loaded fresh for each run, from the path given to setSource.
            this.lines = App.wrapText(this.resource, null, 0);
            this.wrapped = new String[7][];
         } else {
            if(this.kind == -1) {
               super.start();
               return;
            }

            System.gc();
            App.image = GameLoop.loadImage("/title");
            this.lines = App.wrapText("/menu.txt", null, 0);
            // menuIndex is allocated only once, with the line count of its first load.
            if(this.menuIndex == null) {
               this.menuIndex = new byte[this.lines.length];
            }

            byte next = 0;

            // entry 6 is dropped from the text and marked as unused
            for(int i = 0; i < this.menuIndex.length; ++i) {
               if(i == 6) {
                  this.menuIndex[i] = -1;
                  // Shifting the later rows down one keeps the array length, so the last row ends
                  // up stored twice.
                  System.arraycopy(this.lines, next + 1, this.lines, next, this.lines.length - next - 1);
               } else {
                  this.menuIndex[i] = next++;
               }
            }

            super.start();
         }
      } else {
         App.zodiacLines = App.wrapText("/zodiac.txt", null, 0);
         App.barImages = new Image[12];

         // Loads twelve bar images, three per bar number. Example: i 2 fills slots 6, 7 and 8 from
         // "/bar3a", "/bar3b" and "/bar3c".
         for(int i = 0; i < 4; ++i) {
            App.barImages[i * 3] = GameLoop.loadImage((new StringBuffer()).append("/bar").append(i + 1).append("a").toString());
            App.barImages[i * 3 + 1] = GameLoop.loadImage((new StringBuffer()).append("/bar").append(i + 1).append("b").toString());
            App.barImages[i * 3 + 2] = GameLoop.loadImage((new StringBuffer()).append("/bar").append(i + 1).append("c").toString());
         }
      }

   }

   public final void stop() {
      if(this.kind != 2) {
         if(this.kind == 1) {
            // Every element is set to null before the array, so its memory can be reclaimed once
            // the quiz ends.
            if(this.lines != null) {
               for(int i = this.lines.length - 1; i >= 0; --i) {
                  this.lines[i] = null;
               }

               this.lines = null;
            }

            if(this.wrapped != null) {
               for(int i = 0; i < this.wrapped.length; ++i) {
                  if(this.wrapped[i] != null) {
                     for(int j = 0; j < this.wrapped[i].length; ++j) {
                        this.wrapped[i][j] = null;
                     }

                     this.wrapped[i] = null;
                  }
               }

               this.wrapped = null;
            }
         } else {
            if(this.kind == -1) {
               super.stop();
               return;
            }

            App.image = null;

            // The title image and the menu text are released before System.gc, since start loads
            // them again.
            for(int i = this.lines.length - 1; i >= 0; --i) {
               this.lines[i] = null;
            }

            this.lines = null;
            System.gc();
            super.stop();
         }
      } else {
         // Drops the text and images that start loaded for the list, so they can be reclaimed
         // while another screen runs.
         if(App.zodiacLines != null) {
            for(int i = 0; i < App.zodiacLines.length; ++i) {
               App.zodiacLines[i] = null;
            }

            App.zodiacLines = null;
         }

         if(App.barImages != null) {
            for(int i = 0; i < App.barImages.length; ++i) {
               App.barImages[i] = null;
            }

            App.barImages = null;
         }
      }

   }

   public final void onKey(int key) {
      short keys;
      if(this.kind != 2) {
         if(this.kind == 1) {
            keys = GameLoop.instance.keyState;
            // While paused, only the 4112 mask resumes. The remembered tune restarts only when the
            // volume is not 0, and screenReady is cleared so the next draw repaints everything.
            if(App.pausePrompt && (keys & 4112) != 0) {
               if(this.resumeMidi != null) {
                  if(App.midiVolume != 0) {
                     App.playMidi(this.resumeMidi, -1);
                  }

                  this.resumeMidi = null;
               }

               App.screenReady = false;
               GameLoop.instance.keyState = 0;
               App.pausePrompt = false;
               GameLoop.instance.paused = false;
               return;
            }

            if(this.phase == 2) {
               // Back leaves without setting finished, so the main menu treats the test as
               // cancelled.
               if((keys & 16384) != 0) {
                  GameLoop.instance.keyState = 0;
                  GameLoop.instance.nextScene = this.returnScreen;
                  return;
               }

               int answer;
               // Key codes 48 to 57 are the characters '0' to '9'. Only 1 to count is accepted.
               // Example: with 3 answers, key 50 stores answer 2, and phase 1 then moves on to the
               // next question.
               if(key >= 48 && key <= 57 && (answer = key - 48) > 0 && answer <= this.count) {
                  answers[answerCount++] = (byte)answer;
                  this.phase = 1;
               }
            }
         } else if(this.kind != -1) {
            keys = GameLoop.instance.keyState;
            if(App.pausePrompt && (keys & 4112) != 0) {
               if(this.resource != null) {
                  if(App.midiVolume != 0) {
                     App.playMidi(this.resource, -1);
                  }

                  this.resource = null;
               }

               App.screenReady = false;
               GameLoop.instance.keyState = 0;
               App.pausePrompt = false;
               GameLoop.instance.paused = false;
            }
         } else {
            keys = GameLoop.instance.keyState;
            // Unless this is a resume press, the key goes to App's text fields.
            if(!App.pausePrompt || (keys & 4112) == 0) {
               int previous = App.activeField;
               App.handleKey(key);
               // The active field going from open to -1 means the name edit has just ended. Its
               // text is stored and the name scores are set to -1 for this person, and for every
               // other person too when the owner is renamed.
               if(previous != -1 && App.activeField == -1) {
                  switch(this.focus) {
                  case 1:
                     this.person.name = App.getFieldText(0);
                     this.person.nameScore = -1;
                     if(this.target == 0) {
                        for(int i = 1; i < App.getItemCount(); ++i) {
                           App.getItem(i).nameScore = -1;
                        }
                     }

                     App.saveItems();
                     break;
                  default:
                     break;
                  }

                  this.phase = 1;
               }
               return;
            }

            if(this.resource != null) {
               if(App.midiVolume != 0) {
                  App.playMidi(this.resource, -1);
               }

               this.resource = null;
            }

            App.screenReady = false;
            GameLoop.instance.keyState = 0;
            App.pausePrompt = false;
            GameLoop.instance.paused = false;
         }
      } else {
         keys = GameLoop.instance.keyState;
         if(App.pausePrompt && (keys & 4112) != 0) {
            if(this.resource != null) {
               if(App.midiVolume != 0) {
                  App.playMidi(this.resource, -1);
               }

               this.resource = null;
            }

            App.screenReady = false;
            GameLoop.instance.keyState = 0;
            App.pausePrompt = false;
            GameLoop.instance.paused = false;
         }
      }

   }

   /**
    * Runs one frame for the current role. The menu steps only while not paused and while
    * App.screenReady is set; onEnter and onVisibleChanged clear that flag, and the menu's draw
    * calls App.updateScreenSize when it finds it clear.
    */
   public final void update() {
      if(this.kind != 2) {
         if(this.kind == 1) {
            this.updateQuiz();
         } else if(this.kind == -1) {
            this.updateEdit();
         } else if(!App.pausePrompt && App.screenReady) {
            short keys = GameLoop.instance.keyState;
            switch(menuState) {
            case 1:
               try {
                  // Image load failures are ignored.
                  this.logo = Image.createImage("/m.png");
                  this.ball = Image.createImage("/p.png");
               } catch (Exception ignored) {
                  ;
               }

               this.ballY = -100;
               this.position = 0;
               this.secondBallY = -150;
               this.secondBallSpeed = 0;
               // Frames of rest before the splash ends: 2 seconds' worth. Example: frameDelay 50
               // gives 2 * 20 = 40.
               this.timer = (int)(2L * (1000L / GameLoop.instance.frameDelay));
               // With the volume at 0 the sound choice in state 2 is skipped.
               menuState = (byte)(App.midiVolume == 0?3:2);
               break;
            case 2:
               // 8192 keeps the music; 16384 sets the volume to 0 and saves it before the splash.
               if((keys & 8192) != 0) {
                  GameLoop.instance.keyState = 0;
                  menuState = 3;
               } else if((keys & 16384) != 0) {
                  App.midiVolume = 0;
                  App.saveItems();
                  GameLoop.instance.keyState = 0;
                  menuState = 3;
               }
               break;
            case 3:
               App.playMidi("/main.mid", -1);
               // two bouncing balls on the splash screen
               if(++this.position > 9) {
                  this.position = 9;
               }

               if((this.ballY += this.position) > 13) {
                  this.ballY = 13;
                  this.position = -this.position * 3 / 4;
               }

               if(++this.secondBallSpeed > 9) {
                  this.secondBallSpeed = 9;
               }

               if((this.secondBallY += this.secondBallSpeed) > 13) {
                  this.secondBallY = 13;
                  this.secondBallSpeed = -this.secondBallSpeed * 3 / 4;
               }

               // The rest countdown runs only while both balls lie still at 13.
               if(this.ballY == 13 && this.position == 0 && this.secondBallY == 13 && this.secondBallSpeed == 0) {
                  --this.timer;
               }

               boolean done;
               // Any key skips the rest of the splash.
               if(this.timer == 0 || GameLoop.instance.keyState != 0) {
                  done = true;
               } else {
                  done = false;
               }

               if(done) {
                  this.ball = null;
                  this.logo = null;
                  GameLoop.instance.keyState = 0;
                  menuState = 4;
               }
               break;
            case 4:
               if((keys & 12288) != 0) {
                  GameLoop.instance.keyState = 0;
                  this.openMenu(0, 7, 0);
                  menuState = 5;
               }
               break;
            case 5:
               // The highlight eases toward its target, and keys are read only once it has
               // arrived, so each press moves exactly one row.
               this.phase = App.stepToward(this.phase, this.target, 6);
               if(this.target == this.phase) {
                  if((keys & 257) != 0) {
                     if(this.selectedRow > 0) {
                        --this.selectedRow;
                        this.target -= 15;
                     }
                  } else if((keys & 514) != 0 && this.selectedRow < this.count - 1) {
                     ++this.selectedRow;
                     this.target += 15;
                  }

                  // Entry is a row of lines, compared against menuIndex values, never against
                  // logical entry numbers.
                  int entry = this.first + this.selectedRow;
                  if((keys & 12288) != 0) {
                     // Entries 0 to 2 open submenus 9 to 11, 13 to 22 and 24 to 31. Entries 11, 22
                     // and 31 come back to the main menu on the row that opened them. These checks
                     // run before the test and consequence checks, which match the submenu by its
                     // first row, so a submenu's back row never starts a test.
                     if(entry == this.menuIndex[0]) {
                        this.openMenu(9, 11, 9);
                     } else if(entry == this.menuIndex[1]) {
                        this.openMenu(13, 22, 13);
                     } else if(entry == this.menuIndex[2]) {
                        this.openMenu(24, 31, 24);
                     } else if(entry == this.menuIndex[3]) {
                        // Select cycles the volume 0, 10, 50, 100 and back to 0, starting or
                        // stopping the tune to match, and saves the value.
                        switch(App.midiVolume) {
                        case 0:
                           App.midiVolume = 10;
                           break;
                        case 10:
                           App.midiVolume = 50;
                           break;
                        case 50:
                           App.midiVolume = 100;
                           break;
                        case 100:
                           App.midiVolume = 0;
                           break;
                        default:
                           break;
                        }

                        if(App.midiVolume != 0) {
                           App.playMidi("/main.mid", -1);
                        } else {
                           App.stopMidi();
                        }

                        App.saveItems();
                     } else if(entry == this.menuIndex[11]) {
                        this.openMenu(0, 7, 0);
                     } else if(entry == this.menuIndex[22]) {
                        this.openMenu(0, 7, 1);
                     } else if(entry == this.menuIndex[31]) {
                        this.openMenu(0, 7, 2);
                     } else if(entry == this.menuIndex[7]) {
                        App.stopMidi();
                        GameLoop.instance.requestStop(true);
                     } else if(entry == this.menuIndex[4]) {
                        this.showText("/help.txt");
                     } else if(entry == this.menuIndex[5]) {
                        System.gc();
                        // The about text starts at scroll viewHeight, below the view, so it rolls
                        // in from the bottom in state 6.
                        App.setScrollText(App.menuFont, App.wrapText("/about.txt", App.menuFont, App.viewWidth - 5), App.viewWidth, App.viewHeight - App.hintHeight);
                        GameLoop.instance.keyState = 0;
                        this.scroll = App.viewHeight;
                        menuState = 6;
                     } else if(entry == this.menuIndex[9]) {
                        GameLoop.instance.nextScene = new ZodiacScreen(0);
                     } else if(entry == this.menuIndex[10]) {
                        // Prepares the shared list screen for browsing: rows from 0, the
                        // placeholder, to the last item. The cursor goes on item 1 when one
                        // exists, with the scroll settled on it, so position equals focus.
                        ZodiacScreen list = App.listScreen;
                        int last = App.getItemCount() - 1;
                        if(newEntry == null) {
                           newEntry = new Person(App.textLines[17], 0, 0, 0, -1);
                        }

                        list.phase = 1;
                        list.secondBallY = 0;
                        list.ballY = last;
                        list.cursorX = App.getItemCount() > 1?1:list.secondBallY;
                        list.position = list.focus = (list.cursorX - list.secondBallY) * Person.getFrameHeight();
                        list.target = 0;
                        GameLoop.instance.nextScene = App.listScreen;
                     } else if(this.first == this.menuIndex[24]) {
                        menuState = 8;
                        // Test number counts from 1 within the submenu. Example: menuIndex[26] is
                        // 25 and menuIndex[24] is 23, so that row starts "/test3".
                        this.testNumber = (byte)(entry - this.menuIndex[24] + 1);
                        App.quizScreen.setSource(-1, (new StringBuffer()).append("/test").append(this.testNumber).toString());
                        App.quizScreen.returnScreen = this;
                        GameLoop.instance.nextScene = App.quizScreen;
                     } else if(this.first == this.menuIndex[13]) {
                        this.showText((new StringBuffer()).append("/cons").append(entry - this.menuIndex[13] + 1).toString());
                     }

                     // Only the select bits are cleared, so other bits in keyState are not
                     // dropped.
                     GameLoop.instance.keyState &= ~12288;
                  } else if(App.hintBottom != null && (keys & 16384) != 0) {
                     if(this.first == this.menuIndex[9]) {
                        this.openMenu(0, 7, 0);
                     } else if(this.first == this.menuIndex[13]) {
                        this.openMenu(0, 7, 1);
                     } else if(this.first == this.menuIndex[24]) {
                        this.openMenu(0, 7, 2);
                     }

                     GameLoop.instance.keyState &= ~16384;
                  }
               }
               break;
            case 6:
            case 7:
               // Either soft key or select closes the text and returns to the menu. The later
               // menuState checks then skip the scroll step for this update.
               if((keys & 28672) != 0) {
                  GameLoop.instance.keyState = 0;
                  App.clearScrollText();
                  menuState = 5;
               }

               if(menuState == 7) {
                  // The down mask lowers speed and the up mask raises it, up to 5 each way. With
                  // neither held, speed moves one step back toward 0, so the text glides to a
                  // stop.
                  if((keys & 514) != 0 && this.speed > -5) {
                     --this.speed;
                  } else if((keys & 257) != 0 && this.speed < 5) {
                     ++this.speed;
                  } else {
                     this.speed -= App.sign(this.speed);
                  }

                  this.scroll += this.speed;
                  int height = App.scrollCount * App.menuFont.lineHeight;
                  // Scroll stays between -(text height - view height) and 0. Example: 20 lines of
                  // 12 pixels in a 180-pixel view gives 0 to -60. A text that fits stays at 0.
                  this.scroll = App.clamp(this.scroll, height <= App.scrollH?0:-(height - App.scrollH), 0);
               } else if(menuState == 6) {
                  // The about text rolls up one pixel per update and returns to the menu once it
                  // has fully left the top.
                  if(this.scroll <= -App.scrollCount * App.menuFont.lineHeight) {
                     menuState = 5;
                  } else {
                     --this.scroll;
                  }
               }
               break;
            case 8:
               // The result letter goes by the most chosen answer.
               if(App.quizScreen.finished) {
                  int firstAnswers = 0;
                  int secondAnswers = 0;
                  int otherAnswers = 0;

                  for(int i = 0; i < answerCount; ++i) {
                     if(answers[i] == 1) {
                        ++firstAnswers;
                     } else if(answers[i] == 2) {
                        ++secondAnswers;
                     } else {
                        ++otherAnswers;
                     }
                  }

                  // the result text is picked by the most frequent answer
                  char suffix;
                  // Answer 1 must beat both answer 2 and the rest for 'a'. Answer 2 gets 'b' if it
                  // beats the rest and is not behind answer 1. Every other case gives 'c'.
                  // Example: answers 1, 1, 2, 3, 3 count 2, 1 and 2, so the result is 'c'.
                  if(firstAnswers > secondAnswers) {
                     if(firstAnswers > otherAnswers) {
                        suffix = 'a';
                     } else {
                        suffix = 'c';
                     }
                  } else if(secondAnswers > otherAnswers) {
                     suffix = 'b';
                  } else {
                     suffix = 'c';
                  }

                  this.showText((new StringBuffer()).append("/test").append(this.testNumber).append(suffix).toString());
               } else {
                  // A cancelled test shows no result.
                  menuState = 5;
               }
               break;
            default:
               break;
            }

            // Animation counter for the blink and the cursor bobbing.
            ++App.lastItem;
         }
      } else if(!App.pausePrompt) {
         short keys = GameLoop.instance.keyState;
         switch(this.target) {
         case 0:
            if((keys & 12288) != 0) {
               // Select waits until the scroll has settled on the selected row.
               if(this.position == this.focus) {
                  GameLoop.instance.keyState = 0;
                  // Row 0, the placeholder, appends a new Person, moves the cursor and last index
                  // to it, saves the list and opens the editor on it.
                  if(this.cursorX == this.secondBallY) {
                     App.items.addElement(new Person((byte)0));
                     this.cursorX = this.ballY = App.getItemCount() - 1;
                     this.position = this.focus = (this.cursorX - this.secondBallY) * Person.getFrameHeight();
                     App.saveItems();
                     GameLoop.instance.nextScene = new ZodiacScreen(this.cursorX);
                  } else {
                     this.target = 1;
                     this.person = App.getItem(this.cursorX);
                  }
               }
            } else if((keys & 257) != 0) {
               if(this.cursorX > this.secondBallY && this.position == this.focus) {
                  --this.cursorX;
                  // Moving the cursor shifts the scroll target by one row height, and position
                  // follows it below.
                  this.focus -= Person.getFrameHeight();
               }
            } else if((keys & 514) != 0) {
               if(this.cursorX < this.ballY && this.position == this.focus) {
                  ++this.cursorX;
                  this.focus += Person.getFrameHeight();
               }
            } else if((keys & 16384) != 0) {
               GameLoop.instance.keyState = 0;
               GameLoop.instance.nextScene = App.mainScreen;
            }

            // Scroll eases toward focus by a fifth of a row height per update.
            this.position = App.stepToward(this.position, this.focus, Person.getFrameHeight() / 5);
            return;
         case 1:
            if((keys & 12288) != 0) {
               GameLoop.instance.keyState = 0;
               // With no popup open, select opens the action popup for anyone but the owner, and
               // goes straight to the editor for the owner.
               if(App.menuItems == null) {
                  if(this.person != App.getItem(0)) {
                     App.setMenu(this.lines);
                     return;
                  }

                  GameLoop.instance.nextScene = new ZodiacScreen(this.cursorX);
                  return;
               }

               // The value App.clearMenu returns picks the action: 0 asks to confirm a delete, 1
               // opens the editor on the selected item.
               switch(App.clearMenu()) {
               case 0:
                  this.target = 3;
                  return;
               case 1:
                  GameLoop.instance.nextScene = new ZodiacScreen(this.cursorX);
                  break;
               default:
                  break;
               }
               return;
            }

            // Back first closes an open popup. Without one, it leaves for the main screen when
            // phase is 0, or else returns to browsing.
            if((keys & 16384) != 0) {
               if(App.menuItems != null) {
                  App.clearMenu();
               } else if(this.phase == 0) {
                  GameLoop.instance.nextScene = App.mainScreen;
               } else {
                  this.target = 0;
               }

               GameLoop.instance.keyState = 0;
               return;
            }

            if(App.menuItems != null) {
               if((keys & 257) != 0) {
                  App.moveMenuUp();
               } else if((keys & 514) != 0) {
                  App.moveMenuDown();
               }

               GameLoop.instance.keyState = 0;
               return;
            }
            break;
         case 3:
            // Confirming removes the item and shrinks the last index. When the removed item was
            // the last row, the cursor and scroll step up one row so they stay on an existing
            // item.
            if((keys & 8192) != 0) {
               App.items.removeElementAt(this.cursorX);
               --this.ballY;
               if(this.cursorX > this.ballY) {
                  --this.cursorX;
                  this.position = this.focus -= Person.getFrameHeight();
               }

               App.saveItems();
               GameLoop.instance.keyState = 0;
               this.target = 0;
               return;
            }

            if((keys & 16384) != 0) {
               GameLoop.instance.keyState = 0;
               this.target = 1;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Paints the list view chosen by target: a browsable column of people in mode 0, or one
    * person's details, with four score bars against the owner, in modes 1 and 3. Mode 3 adds a
    * confirmation band across the middle of the view.
    */
   private void drawList(Graphics g) {
      App.paintScreen(g);
      backgroundFrame = 7;
      drawBackground(g);
      switch(this.target) {
      case 0: {
         App.setHint(App.textLines[18], App.textLines[5]);
         // Shift binds after subtraction, so top is (viewHeight - row height) / 2, the y of a
         // centred row. Since position is the cursor's row count times the row height, the
         // selected row lands exactly at top once the scroll settles. Example: row height 40 and
         // cursor 2 give position 80, and row 0 is drawn at top - 80.
         int top = App.viewHeight - Person.getFrameHeight() >> 1;
         int y = top - this.position;

         for(int i = this.secondBallY; i <= this.ballY; ++i) {
            // Row 0 shows the placeholder person instead of the stored owner.
            Person item = i == this.secondBallY?newEntry:App.getItem(i);
            item.drawSign(g, y);
            item.drawResult(g, y);
            y += Person.getFrameHeight();
         }

         // frame around the selected row
         g.setColor(16777215);
         g.fillRect(0, top, App.viewWidth, 3);
         g.fillRect(0, top, 3, Person.getFrameHeight());
         g.fillRect(App.viewWidth - 3, top, 3, Person.getFrameHeight());
         g.fillRect(0, top + Person.getFrameHeight() - 3, App.viewWidth, 3);
         break;
      }
      case 1:
      case 3: {
         // The owner gets no score bars, since every score is measured against the owner.
         Person owner = App.getItem(0);
         if(this.person != owner) {
            App.setHint(App.textLines[19], App.textLines[5]);
         } else {
            App.setHint(App.textLines[20], App.textLines[5]);
         }

         int y;
         if(App.viewHeight >= 147) {
            this.person.drawSign(g, 0);
            this.person.drawName(g, 0);
            y = 0 + (Person.getFrameHeight() + 3);
         } else {
            App.gameFont.drawString(g, this.person.name, App.halfViewWidth, 0, 1);
            y = 0 + (App.menuFont.lineHeight + 10);
         }

         App.menuFont.drawString(g, (new StringBuffer()).append(this.person.getAge()).append(" ").append(App.textLines[12]).append(", ").append(this.person.getSignName()).toString(), 3, y, 0);
         y += App.menuFont.lineHeight + 10;
         if(this.person != owner) {
            App.gameFont.drawString(g, App.textLines[11], 3, y, 0);
            int barY = y + (App.gameFont.lineHeight + 2);
            // The bar layout is measured once, from the width of the textLines[16] label. Example:
            // view width 176 and label width 50 give bars from x 61, 110 wide, ending 5 pixels
            // before the right edge.
            if(this.offset == 0) {
               int labelWidth = App.menuFont.textWidth(App.textLines[16]);
               this.offset = App.viewWidth - 8 - labelWidth - 3 - 5;
               this.targetX = labelWidth + 8 + 3;
            }

            App.menuFont.drawString(g, App.textLines[13], 8, barY + 11, 16);
            App.drawProgressBar(g, this.targetX, barY, this.person.getMatchScore(owner), this.offset, true, this.person.getMatchText(owner));
            barY += 25;
            App.menuFont.drawString(g, App.textLines[14], 8, barY + 11, 16);
            App.drawProgressBar(g, this.targetX, barY, this.person.getNameScore(owner), this.offset, true, this.person.getNameScoreText(owner));
            barY += 25;
            App.menuFont.drawString(g, App.textLines[15], 8, barY + 11, 16);
            App.drawProgressBar(g, this.targetX, barY, this.person.getZodiacScore(owner), this.offset, true, this.person.getZodiacText(owner));
            barY += 25;
            App.menuFont.drawString(g, App.textLines[16], 8, barY + 11, 16);
            App.drawProgressBar(g, this.targetX, barY, this.person.getBirthScore(owner), this.offset, true, this.person.getBirthText(owner));
         }

         if(this.target == 3) {
            App.setHint(App.textLines[1], App.textLines[2]);
            g.setColor(0);
            g.fillRect(0, App.halfViewHeight - (App.menuFont.lineHeight >> 1), App.viewWidth, App.menuFont.lineHeight);
            App.menuFont.drawString(g, App.textLines[23], App.halfViewWidth, App.halfViewHeight, 17);
         }
         break;
      }
      default:
         break;
      }

      App.paintMenu(g);
      if(App.pausePrompt) {
         App.applyViewport(g, 2, 2);
         g.setColor(0);
         g.fillRect(0, App.viewHeight - App.menuFont.lineHeight - 2, App.viewWidth, App.menuFont.lineHeight + 2);
         App.menuFont.drawString(g, App.textLines[0], App.halfViewWidth, App.viewHeight - 1, 33);
      } else {
         App.paintHint(g);
      }

   }

   /**
    * Paints the current role. For the menu, the hint pair is picked by state, then the splash,
    * title, menu list or scrolling text is painted, and the hint bar or pause strip goes last.
    */
   public final void draw(Graphics g) {
      if(this.kind != 2) {
         if(this.kind == 1) {
            this.drawQuiz(g);
         } else if(this.kind != -1) {
            if(!App.screenReady) {
               App.updateScreenSize();
               App.applyViewport(g, 1, 1);
               g.setColor(0);
               g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            }

            App.applyViewport(g, 2, 2);
            int leftHint = -1;
            int rightHint = -1;
            switch(menuState) {
            case 2:
               leftHint = 1;
               rightHint = 2;
               break;
            case 5:
               leftHint = 4;
               // The right hint is shown only inside a submenu, and update reads its presence to
               // allow back.
               if(this.first != this.menuIndex[0]) {
                  rightHint = 5;
               }
               break;
            case 6:
            case 7:
               leftHint = 4;
               rightHint = 5;
               break;
            default:
               break;
            }

            App.setHint(leftHint != -1?App.textLines[leftHint]:null, rightHint != -1?App.textLines[rightHint]:null);
            switch(menuState) {
            case 2:
               App.menuFont.drawString(g, App.textLines[6], App.halfViewWidth, App.halfViewHeight, 17);
               break;
            case 3: {
               int width = App.viewWidth;
               int height = App.viewHeight;
               // The logo is centred, and the balls are drawn at fixed offsets 103 and 137 from
               // its left edge, at their current heights.
               int x = width - this.logo.getWidth() >> 1;
               int y = height - this.logo.getHeight() >> 1;
               g.setColor(16737792);
               g.fillRect(0, 0, width, height);
               g.drawImage(this.logo, x, y, 0);
               g.drawImage(this.ball, x + 103, y + this.ballY, 0);
               g.drawImage(this.ball, x + 137, y + this.secondBallY, 0);
               break;
            }
            case 4:
            case 5: {
               backgroundFrame = 7;
               drawBackground(g);
               App.applyViewport(g, 2, 2);
               // Short views hide the title image on the title screen but show it with the menu,
               // where top is moved up by 25 to make room.
               if(menuState != 4 || App.viewHeight >= 147) {
                  g.drawImage(App.image, App.halfViewWidth, 0, Graphics.HCENTER | Graphics.TOP);
               }

               int top = App.image.getHeight() + 5;
               if(App.viewHeight < 147) {
                  top -= 25;
               }

               if(menuState == 4) {
                  App.sprites.drawFrame(g, 10, App.halfViewWidth, App.viewHeight, 0);
                  // The title prompt blinks, shown for 8 of every 16 frames.
                  if((App.lastItem & 15) > 7) {
                     App.gameFont.drawString(g, App.textLines[0], App.halfViewWidth, App.halfViewHeight, 17);
                  }
                  break;
               }

               int height = App.viewHeight - top - (App.gameFont.lineHeight + 5);
               // With the list shorter than the space, both limits centre it. Otherwise the limits
               // let the last row reach the bottom. Example: height 100 and 10 rows give a list
               // 150 high, offsets from -43 to 7, and row 9 then lands at -43 + 135 = 92.
               if(this.offset == Integer.MAX_VALUE) {
                  int listHeight;
                  if((listHeight = this.count * 15) < height) {
                     this.minOffset = this.focus = (height - listHeight >> 1) + 7;
                  } else {
                     this.minOffset = height - listHeight + 7;
                     this.focus = 7;
                  }
               }

               // Keeping the selected row at mid-height, then clamping, scrolls the list only as
               // far as needed.
               this.offset = (height >> 1) - this.phase;
               this.offset = App.clamp(this.offset, this.minOffset, this.focus);
               // Rows are drawn in coordinates starting at top and clipped to the list area.
               g.translate(0, top);
               g.setClip(0, 0, App.viewWidth, height);
               int y = this.offset;
               int selectedWidth = 0;

               for(int row = 0; row < this.count; ++row) {
                  int entry = this.first + row;
                  String text = this.lines[entry];
                  // The volume row gets the label for the current volume appended, taken from
                  // entries 34 to 37.
                  if(entry == this.menuIndex[3]) {
                     switch(App.midiVolume) {
                     case 0:
                        text = (new StringBuffer()).append(text).append(this.lines[this.menuIndex[34]]).toString();
                        break;
                     case 10:
                        text = (new StringBuffer()).append(text).append(this.lines[this.menuIndex[35]]).toString();
                        break;
                     case 50:
                        text = (new StringBuffer()).append(text).append(this.lines[this.menuIndex[36]]).toString();
                        break;
                     case 100:
                        text = (new StringBuffer()).append(text).append(this.lines[this.menuIndex[37]]).toString();
                        break;
                     default:
                        break;
                     }
                  }

                  if(row == this.selectedRow) {
                     selectedWidth = App.gameFont.textWidth(text);
                  }

                  App.gameFont.drawString(g, text, App.halfViewWidth, y, 17);
                  y += 15;
               }

               // The cursor heads for 5 pixels left of the selected row's centred text.
               this.targetX = (App.viewWidth - selectedWidth >> 1) - 5;
               if(this.cursorX == Integer.MAX_VALUE) {
                  this.cursorX = this.targetX;
               }

               this.cursorX = App.stepToward(this.cursorX, this.targetX, 5);
               int x = this.cursorX;
               if(this.cursorX == this.targetX) {
                  // Once the cursor arrives it bobs sideways with the frame counter.
                  x -= App.lastItem & 3;
               }

               // The clip is widened back to the whole view before the cursor is drawn at the
               // selected row's y.
               g.setClip(0, -top, App.viewWidth, App.viewHeight);
               App.sprites.drawFrame(g, 1, x, this.offset + this.phase, 0);
               g.translate(0, -top);
               App.sprites.drawFrame(g, 0, 1, 1, 0);
               break;
            }
            case 6:
            case 7:
               App.paintScroll(g, 0, 0, this.scroll, 403712);
               break;
            default:
               break;
            }

            if(!App.pausePrompt) {
               App.paintHint(g);
            } else {
               App.applyViewport(g, 2, 2);
               g.setColor(0);
               g.fillRect(0, App.viewHeight - App.menuFont.lineHeight - 2, App.viewWidth, App.menuFont.lineHeight + 2);
               App.menuFont.drawString(g, App.textLines[0], App.halfViewWidth, App.viewHeight - 1, 33);
            }
         } else {
            this.drawEdit(g);
         }
      } else {
         this.drawList(g);
      }

   }

   /**
    * The quiz drops its person reference when left; the editor and the list also run Screen's
    * onLeave.
    */
   public final void onLeave() {
      if(this.kind != 2) {
         if(this.kind == 1) {
            this.person = null;
         } else if(this.kind == -1) {
            super.onLeave();
         }
      } else {
         super.onLeave();
      }

   }
}
