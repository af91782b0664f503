/*
 * Draws and drives a scrollable overlay listing symbol multipliers, bonus rewards and nine
 * pay-line diagrams. layout computes panel geometry and section heights once and resets scrolling,
 * and update advances the horizontal slide and the scroll momentum each frame. paint draws the
 * three sections clipped to the panel, and toggle and handlePointer react to input. All state is
 * static and shared with GameAssets, which owns slideX, scrollVelocity, pointerHeld and the
 * images. layout must run before handlePointer reaches the arrow tap areas, and its cached
 * geometry is only computed while viewWidth or viewHeight is still zero.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Rect;
import sk.minotra.gfx.Panel;
import sk.minotra.game.GameAssets;

/**
 * A static overlay that shows three stacked sections, scrolled vertically by scrollOffset and slid
 * horizontally by GameAssets.slideX.
 */
public final class PayoutTable {

    /**
     * Top-left corner of the panel in screen pixels, without slideX; contains tests against these
     * unshifted values.
     */
    private static int originX = 0;
    private static int originY = 0;
    /**
     * Zero here means geometry has not been computed yet; layout fills the cached fields only
     * while either value is zero.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    /**
     * Pixels the content is scrolled up. update and handlePointer keep it between 0 and maxScroll,
     * and layout and toggle reset it to 0.
     */
    public static int scrollOffset = 0;
    /**
     * contentHeight minus the visible inner height. It is negative when the content fits, and then
     * no down arrow is drawn and no downward scroll happens, since 0 is never below it.
     */
    private static int maxScroll = 0;
    private static int contentHeight = 0;
    /**
     * Each section height must match how far paint advances through that section, because sections
     * two and three are placed from these cached sums.
     */
    private static int firstSectionHeight = 0;
    private static int secondSectionHeight = 0;
    private static int thirdSectionHeight = 0;
    private static int rowSpacing = 0;
    private static int lineGap = 0;
    private static int sectionPadding = 0;
    /**
     * Set while the overlay is open. Clearing it through toggle makes update slide the panel out.
     */
    public static boolean dragging = false;
    /**
     * Stays true from opening until the slide-out reaches slideTargetX, where update clears it.
     */
    public static boolean scrolling = false;
    /**
     * Arrow tap rectangles in unslid screen coordinates, created on the first layout and null
     * until then.
     */
    private static Rect topHitArea;
    private static Rect bottomHitArea;

    /**
     * Computes cached geometry on the first call only. Every call then stops momentum, returns to
     * the top and recomputes maxScroll.
     */
    public static void layout() {
        if (viewWidth == 0 || viewHeight == 0) {
            originX = (MainCanvas.width >> 1) - (GameAssets.panelWidth >> 1);
            originY = (MainCanvas.height >> 1) - (GameAssets.arrowSprite.getHeight() >> 1) - (GameAssets.panelHeight >> 1);
            viewWidth = GameAssets.panelWidth;
            viewHeight = GameAssets.panelHeight;
            // With a 40-pixel row image this gives 5. Images under 8 pixels tall would give 0,
            // hence the floor of 1.
            rowSpacing = GameAssets.rowImage.getHeight() >> 3;
            if (rowSpacing < 1) {
                rowSpacing = 1;
            }
            lineGap = 1;
            // Half minus an eighth of the header height; for example, a 48-pixel header gives 24 -
            // 6 = 18.
            sectionPadding = (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.headerImage.getHeight() >> 3);
            // Five rows have four gaps and three rows have two, hence the shifts by 2 and 1. The
            // third section advances two rowSpacing per row in paint, so its two gaps also add
            // rowSpacing << 2. Example with header 48, row 40 and spacing 5: 48 + 200 + 1 + 20 =
            // 269.
            firstSectionHeight = GameAssets.headerImage.getHeight() + (GameAssets.rowImage.getHeight() * 5) + lineGap + (rowSpacing << 2);
            secondSectionHeight = GameAssets.headerImage.getHeight() + (GameAssets.rowImage.getHeight() * 3) + lineGap + (rowSpacing << 1);
            thirdSectionHeight = GameAssets.headerImage.getHeight() + (GameAssets.lineImage.getHeight() * 3) + lineGap + (rowSpacing << 2);
            // Two paddings separate the three sections, matching the offsets paint uses for
            // sections two and three.
            contentHeight = firstSectionHeight + secondSectionHeight + thirdSectionHeight + (sectionPadding << 1);
            int visibleWidth = GameAssets.panelWidth;
            int visibleHeight = GameAssets.panelHeight;
            int offsetY = originY + (viewHeight >> 1);
            int inset = GameAssets.frameInset(visibleWidth);
            // Inner top and bottom edges of the panel, pushed outward by half an arrow height,
            // used to place the arrow tap areas.
            int topY = (offsetY - (visibleHeight >> 1)) + inset - (GameAssets.arrowSprite.getHeight() >> 1);
            int bottomY = (offsetY + (visibleHeight >> 1)) - inset + (GameAssets.arrowSprite.getHeight() >> 1) + 1;

            // Base gap of five eighths of the arrow height; a 32-pixel arrow gives 16 + 4 = 20,
            // and a 320x480 screen then adds 2 for 22. Screens of at least 360x640 keep the base
            // value, as do screens below 176x220 and some heights inside the smaller size ranges.
            int scrollButtonSpacing = (GameAssets.arrowSprite.getHeight() >> 1) + (GameAssets.arrowSprite.getHeight() >> 3);
            if (MainCanvas.width < 360 || MainCanvas.height < 640) {
                if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
                    scrollButtonSpacing += GameAssets.arrowSprite.getHeight() >> 4;
                } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    if (MainCanvas.height >= 400) {
                        scrollButtonSpacing += GameAssets.arrowSprite.getHeight() >> 2;
                    } else if (MainCanvas.height >= 360) {
                        scrollButtonSpacing += GameAssets.arrowSprite.getHeight() >> 3;
                    }
                } else if (MainCanvas.width >= 176 && MainCanvas.height >= 220) {
                    if (MainCanvas.height >= 287) {
                        scrollButtonSpacing += GameAssets.arrowSprite.getHeight() >> 2;
                    } else if (MainCanvas.height >= 260) {
                        scrollButtonSpacing += GameAssets.arrowSprite.getHeight() >> 3;
                    }
                }
            }

            // Both rectangles are centred on the screen rather than on originX. The top one sits
            // scrollButtonSpacing above topY, and the bottom one the same distance below bottomY.
            topHitArea = new Rect((MainCanvas.width >> 1) - (GameAssets.arrowSprite.getWidth() >> 1),
                    topY - scrollButtonSpacing,
                    GameAssets.arrowSprite.getWidth(),
                    GameAssets.arrowSprite.getHeight());
            bottomHitArea = new Rect((MainCanvas.width >> 1) - (GameAssets.arrowSprite.getWidth() >> 1),
                    bottomY - GameAssets.arrowSprite.getHeight() + scrollButtonSpacing,
                    GameAssets.arrowSprite.getWidth(),
                    GameAssets.arrowSprite.getHeight());
        }
        // Runs on every call, so calling layout again stops momentum and scrolls back to the top
        // even when the cached geometry is kept.
        GameAssets.scrollVelocity = 0;
        // This visible height uses frameInset of the panel height, while the tap areas and the
        // clip in paint use frameInset of the panel width.
        int inset = GameAssets.frameInset(GameAssets.panelHeight);
        int visibleHeight = GameAssets.panelHeight - (inset << 1);
        // Example: content of 700 and a visible height of 400 give 300 pixels of scroll range.
        maxScroll = contentHeight - visibleHeight;
        scrollOffset = 0;
    }

    /**
     * Called once per frame. It first moves slideX for the open or close animation, then applies
     * scrollVelocity to scrollOffset while the overlay is open.
     */
    public static void update() {
        // slide the panel in while open, out towards the target while closing
        if (scrolling) {
            // While open, slideX falls by slideSpeed per frame and stops at 0.
            if (dragging) {
                if (GameAssets.slideX != 0) {
                    GameAssets.slideX -= GameAssets.slideSpeed;
                    if (GameAssets.slideX < 0) {
                        GameAssets.slideX = 0;
                    }
                }
            } else if (GameAssets.slideX != GameAssets.slideTargetX) {
                // While closing, slideX keeps falling towards slideTargetX. The clamp only catches
                // it from above, so the target is expected to lie below the current slideX.
                GameAssets.slideX -= GameAssets.slideSpeed;
                if (GameAssets.slideX < GameAssets.slideTargetX) {
                    GameAssets.slideX = GameAssets.slideTargetX;
                }
                // Checked after the clamp so the finish actions run in the frame the target is
                // reached. They run only once, because scrolling is cleared here.
                if (GameAssets.slideX == GameAssets.slideTargetX) {
                    scrolling = false;
                    MainCanvas.repaintAll = true;
                    GameAssets.onSlideFinished();
                }
            }
        }

        // Momentum applies only while open. A negative velocity scrolls towards the top.
        if (dragging) {
            if (GameAssets.scrollVelocity < 0) {
                if (scrollOffset > 0) {
                    scrollOffset += GameAssets.scrollVelocity;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                        GameAssets.scrollVelocity = 0;
                    } else {
                        // A held pointer cancels momentum after one step; otherwise velocity
                        // decays by a 64th of the screen height per frame. Example on a 320-tall
                        // screen (step 5) starting at -12: the offset moves by -12, -7 and -2,
                        // then -2 + 5 = 3 is clamped to 0, for 21 pixels in all.
                        if (GameAssets.pointerHeld) {
                            GameAssets.scrollVelocity = 0;
                        } else {
                            GameAssets.scrollVelocity += MainCanvas.height >> 6;
                            if (GameAssets.scrollVelocity > 0) {
                                GameAssets.scrollVelocity = 0;
                            }
                        }
                    }
                } else {
                    // Already at the top, so any leftover upward velocity is dropped.
                    GameAssets.scrollVelocity = 0;
                }
            }

            // The upward branch leaves velocity at 0 or below, so at most one branch moves the
            // offset in a frame.
            if (GameAssets.scrollVelocity > 0) {
                if (scrollOffset < maxScroll) {
                    scrollOffset += GameAssets.scrollVelocity;
                    if (scrollOffset >= maxScroll) {
                        scrollOffset = maxScroll;
                    } else {
                        // Same decay as the upward case. The early return keeps a zero or
                        // still-positive velocity and skips the reset below, while a velocity
                        // pushed negative falls through to 0.
                        if (!GameAssets.pointerHeld) {
                            GameAssets.scrollVelocity -= MainCanvas.height >> 6;
                            if (GameAssets.scrollVelocity >= 0) {
                                return;
                            }
                        }
                    }
                }
                // Reached for a held pointer, on hitting maxScroll, when already at maxScroll, or
                // when the decay overshot below zero.
                GameAssets.scrollVelocity = 0;
            }
        }
    }

    /**
     * Draws the panel, then the three sections inside a clip, then restores the full clip and
     * draws the arrows. Every horizontal position derives from centerX, which includes slideX, so
     * the whole overlay moves with the slide.
     */
    public static void paint(Graphics canvas) {
        int centerX = GameAssets.slideX + originX + (viewWidth >> 1);
        int centerY = originY + (viewHeight >> 1);
        // Small upward nudge for header text, equal to minus an eighth of the line height. It
        // grows by one pixel on screens from 320x480 up to below 480x800; for example, a 16-pixel
        // line gives -2, or -3 there.
        int topY2 = -(GameAssets.fontNormal.getLineHeight() >> 3);

        if (MainCanvas.width < 480 || MainCanvas.height < 800) {
            if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                topY2--;
            } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
                topY2--;
            }
        }

        // Separation tweak for two-line headers: 4 on screens of at least 320x480, otherwise 1.
        int lineOffset = 1;
        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            lineOffset = 4;
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            lineOffset = 4;
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            lineOffset = 4;
        }

        // The panel rectangle uses centerX, so it slides with slideX while its vertical position
        // stays fixed.
        Panel.draw(canvas, GameAssets.panelStyle, new Rect(centerX - (viewWidth >> 1),
                centerY - (viewHeight >> 1),
                viewWidth,
                viewHeight));

        int visibleWidth = GameAssets.panelWidth;
        int visibleHeight = GameAssets.panelHeight;
        int horizontalInset = GameAssets.frameInset(visibleWidth);
        // The clip edges start at the panel's inner edges, using frameInset of the width, and the
        // per-size tweaks below widen them.
        int clipTop = centerY - (visibleHeight >> 1) + horizontalInset;
        int clipBottom = centerY + (visibleHeight >> 1) - horizontalInset;

        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            clipTop -= 16;
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            clipTop -= 12;
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            clipTop -= 12;
        } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
            clipTop--;
        } else if (MainCanvas.width >= 176 && MainCanvas.height >= 200) {
            clipTop -= 2;
        }

        if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
            clipBottom += 2;
        } else if (MainCanvas.width >= 176 && MainCanvas.height >= 200) {
            clipBottom += 2;
        }

        // contentY is taken while clipTop is still lowered by 16 or 12 on the larger screens, so
        // there the first header starts that much higher relative to the final clip. Sections two
        // and three are measured from the restored clipTop instead. On smaller screens the -1 or
        // -2 is never undone, so the clip itself grows.
        int contentY = clipTop - scrollOffset + (GameAssets.headerImage.getHeight() >> 2) - (GameAssets.headerImage.getHeight() >> 4);

        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            clipTop += 16;
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            clipTop += 12;
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            clipTop += 12;
        }

        // Everything drawn until the reset near the end stays inside this full-width band.
        canvas.setClip(0, clipTop, MainCanvas.width, clipBottom - clipTop);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        canvas.drawImage(GameAssets.headerImage, centerX - (GameAssets.headerImage.getWidth() >> 1), contentY, 20);

        String firstLine = "";
        String secondLine = "";
        int yAdjust = 0;
        if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            yAdjust = 0;
        } else {
            yAdjust = 1;
        }

        // Titles over 13 characters are drawn on two lines. German uses fixed wording, and other
        // languages split at the last space. Such a title must therefore contain a space, since
        // lastIndexOf gives -1 otherwise and substring(0, -1) throws.
        if (GameAssets.paytableText.length() > 13) {
            if (Language.code.compareTo("de") == 0) {
                firstLine = "AUSZAHLUNGS-";
                secondLine = "TABELLE";
            } else {
                int separatorIndex = GameAssets.paytableText.lastIndexOf(' ');
                firstLine = GameAssets.paytableText.substring(0, separatorIndex);
                secondLine = GameAssets.paytableText.substring(separatorIndex + 1, GameAssets.paytableText.length());
            }
        }

        if (GameAssets.paytableText.length() > 13) {
            // The two lines sit around the single-line position. With a 16-pixel line height,
            // lineOffset 4 and yAdjust 0, the first line lands 4 pixels above it and the second 4
            // below. The value 17 equals Graphics.TOP | Graphics.HCENTER.
            GameAssets.fontNormal.drawText(canvas, firstLine.toCharArray(), centerX,
                    contentY + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2 - (GameAssets.fontNormal.getLineHeight() >> 1) + lineOffset + yAdjust,
                    17);
            GameAssets.fontNormal.drawText(canvas, secondLine.toCharArray(), centerX,
                    contentY + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2 + (GameAssets.fontNormal.getLineHeight() >> 1) - lineOffset,
                    17);
        } else {
            GameAssets.fontNormal.drawText(canvas, GameAssets.paytableText.toCharArray(), centerX,
                    contentY + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2, 17);
        }

        // Gap from a row image's left edge to its text, scaled to the screen size in character
        // widths.
        int xOffset;
        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            xOffset = GameAssets.fontNormal.getCharWidth() * 6;
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            xOffset = GameAssets.fontNormal.getCharWidth() << 2;
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            xOffset = GameAssets.fontNormal.getCharWidth() * 3;
        } else {
            xOffset = GameAssets.fontNormal.getCharWidth() << 1;
        }

        // Width shared by the two columns: the inner panel width, trimmed on some screen sizes by
        // a fraction of the panel width.
        int sectionWidth = visibleWidth - (horizontalInset << 1);
        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            // keep width
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            if (MainCanvas.width >= 480) {
                sectionWidth -= visibleWidth >> 3;
            }
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            if (MainCanvas.width >= 640) {
                sectionWidth -= visibleWidth >> 3;
            } else if (MainCanvas.width >= 360) {
                sectionWidth -= visibleWidth >> 4;
            }
        } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
            if (MainCanvas.width >= 480) {
                sectionWidth -= visibleWidth >> 3;
            } else if (MainCanvas.width >= 360) {
                sectionWidth -= visibleWidth >> 2;
            } else if (MainCanvas.width >= 352) {
                sectionWidth -= (visibleWidth >> 3) + (visibleWidth >> 4);
            }
        } else if (MainCanvas.width >= 176 && MainCanvas.height >= 220) {
            if (MainCanvas.width >= 320) {
                sectionWidth -= visibleWidth >> 4;
            } else if (MainCanvas.width >= 240) {
                sectionWidth -= (visibleWidth >> 3) + (visibleWidth >> 5);
            }
        }

        // The right column is placed so its row image ends at the right edge of sectionWidth.
        int columnLeft = centerX - (sectionWidth >> 1);
        int columnRight = centerX + (sectionWidth >> 1) - GameAssets.rowImage.getWidth();
        int[] columnOffsets = new int[]{columnLeft, columnRight};
        // The two arrays are paired by frameIndex, which runs 0 to 9 in row-major order, so row r
        // and column c use index 2r + c. Index 0 shows sprite frame 1 with =1000X, and index 9
        // shows frame 6 with =5X. Frame 3 appears at index 6 with 50X and again at index 8 with
        // 15X, the only cell that also gets the suffix.
        int[] symbolFrames = new int[]{1, 10, 5, 7, 4, 9, 3, 8, 3, 6};
        int[] symbolMultipliers = new int[]{1000, 25, 100, 20, 75, 15, 50, 10, 15, 5};
        int sectionTop = contentY + (GameAssets.headerImage.getHeight() + lineGap);
        String multiplierLabel = "3X";
        String suffix = " " + GameAssets.anyLabel;
        if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            suffix = "  " + GameAssets.anyLabel;
        }

        int frameIndex = 0;

        for (int row = 0; row < 5; row++) {
            // Vertical centre of the current row, used to centre both the text and the sprite.
            int rowY = sectionTop + (GameAssets.rowImage.getHeight() >> 1);

            for (int column = 0; column < 2; column++) {
                int left = columnOffsets[column];
                canvas.drawImage(GameAssets.rowImage, left, sectionTop, 20);
                int textX = left + xOffset;
                // Index 8 starts further left to make room for its longer label: three characters
                // on 480x800 and up, half a character otherwise.
                if (frameIndex == 8) {
                    if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
                        textX -= GameAssets.fontNormal.getCharWidth() * 3;
                    } else {
                        textX -= GameAssets.fontNormal.getCharWidth() >> 1;
                    }
                }

                // On screens below 240x320, the right column's text is nudged half a character to
                // the right.
                if (!(MainCanvas.width >= 240 && MainCanvas.height >= 320) && column == 1) {
                    textX += GameAssets.fontNormal.getCharWidth() >> 1;
                }

                GameAssets.fontNormal.drawText(canvas, multiplierLabel.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                int textW = GameAssets.fontNormal.measureText(multiplierLabel.toCharArray());

                // For index 8 the suffix is drawn right after the 3X and overlaps it by one
                // character width, except on the largest screens. Its width is then added so the
                // sprite follows the suffix.
                if (frameIndex == 8) {
                    if (MainCanvas.width < 480 || MainCanvas.height < 800) {
                        textW -= GameAssets.fontNormal.getCharWidth();
                    }

                    GameAssets.fontNormal.drawText(canvas, suffix.toCharArray(), textX + textW, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                    textW += GameAssets.fontNormal.measureText(suffix.toCharArray());
                }

                textX += textW;
                // On screens below 240x320, the sprite is pulled half a character closer to the
                // 3X, except after the suffix.
                if ((MainCanvas.width < 240 || MainCanvas.height < 320) && frameIndex != 8) {
                    textX -= GameAssets.fontNormal.getCharWidth() >> 1;
                }

                // The sprite follows the label and the =NX text follows the sprite, so each cell
                // reads label, symbol, multiplier from left to right.
                GameAssets.symbolSprite.setFrame(symbolFrames[frameIndex]);
                GameAssets.symbolSprite.setPosition(textX, rowY - (GameAssets.symbolSprite.getHeight() >> 1));
                GameAssets.symbolSprite.paint(canvas);
                textX += GameAssets.symbolSprite.getWidth();

                String equalsText = "=" + symbolMultipliers[frameIndex] + "X";
                GameAssets.fontNormal.drawText(canvas, equalsText.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                equalsText.toCharArray();
                frameIndex++;
            }

            // Rows advance by row height plus rowSpacing, which is what firstSectionHeight
            // accounts for.
            sectionTop += GameAssets.rowImage.getHeight() + rowSpacing;
        }

        // Sections two and three are placed from the final clipTop and the cached heights rather
        // than by continuing sectionTop, so the heights in layout must match this drawing.
        sectionTop = clipTop + firstSectionHeight + sectionPadding - scrollOffset;
        canvas.drawImage(GameAssets.headerImage, centerX - (GameAssets.headerImage.getWidth() >> 1), sectionTop, 20);
        GameAssets.fontNormal.drawText(canvas, GameAssets.bonusTitle.toCharArray(), centerX,
                sectionTop + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2, 17);

        // Paired by frameIndex 0 to 2: row 0 shows 2X, frame 2 and =bonusTitle; row 1 shows 3X,
        // frame 0 and =5 spins; row 2 shows 2X, frame 0 and =3 spins.
        int[] bonusSymbolFrames = new int[]{2, 0, 0};
        String[] bonusRewards = new String[]{GameAssets.bonusTitle, "5 " + GameAssets.spinsLabel, "3 " + GameAssets.spinsLabel};
        int[] rowIconOffsets;
        // The narrow row image is used below 240x320 and for es, br and fr. The loop repeats the
        // same test when choosing which image to draw.
        if (MainCanvas.width >= 240 && MainCanvas.height >= 320
                && !(Language.code.compareTo("es") == 0 || Language.code.compareTo("br") == 0 || Language.code.compareTo("fr") == 0)) {
            rowIconOffsets = new int[]{centerX - (GameAssets.rowImage.getWidth() >> 1)};
        } else {
            rowIconOffsets = new int[]{centerX - (GameAssets.narrowRowImage.getWidth() >> 1)};
        }

        // Same sizes as the first section, except five characters instead of six on the largest
        // screens.
        if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
            xOffset = GameAssets.fontNormal.getCharWidth() * 5;
        } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            xOffset = GameAssets.fontNormal.getCharWidth() << 2;
        } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            xOffset = GameAssets.fontNormal.getCharWidth() * 3;
        } else {
            xOffset = GameAssets.fontNormal.getCharWidth() << 1;
        }

        frameIndex = 0;
        sectionTop = sectionTop + (GameAssets.headerImage.getHeight() + lineGap);
        multiplierLabel = "3X";
        String labelB = "2X";

        for (int row = 0; row < 3; row++) {
            // Rows advance by the full row image height even when the narrow image is drawn, which
            // keeps the spacing secondSectionHeight assumes.
            int rowY = sectionTop + (GameAssets.rowImage.getHeight() >> 1);

            if (MainCanvas.width >= 240 && MainCanvas.height >= 320
                    && !(Language.code.compareTo("es") == 0 || Language.code.compareTo("br") == 0 || Language.code.compareTo("fr") == 0)) {
                canvas.drawImage(GameAssets.rowImage, rowIconOffsets[0], sectionTop, 20);
            } else {
                canvas.drawImage(GameAssets.narrowRowImage, rowIconOffsets[0], sectionTop, 20);
            }

            int textX = rowIconOffsets[0] + xOffset;
            if (MainCanvas.width >= 240 && MainCanvas.height >= 320
                    && !(Language.code.compareTo("es") == 0 || Language.code.compareTo("br") == 0 || Language.code.compareTo("fr") == 0)) {
                // Only with the full-width row image is the text pulled half a character to the
                // left.
                textX -= GameAssets.fontNormal.getCharWidth() >> 1;
            }

            int textW;
            if (frameIndex == 0) {
                GameAssets.fontNormal.drawText(canvas, labelB.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                textW = GameAssets.fontNormal.measureText(labelB.toCharArray());
            } else if (frameIndex == 1) {
                GameAssets.fontNormal.drawText(canvas, multiplierLabel.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                textW = GameAssets.fontNormal.measureText(multiplierLabel.toCharArray());
            } else {
                GameAssets.fontNormal.drawText(canvas, labelB.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
                textW = GameAssets.fontNormal.measureText(labelB.toCharArray());
            }
            textX += textW;

            GameAssets.symbolSprite.setFrame(bonusSymbolFrames[frameIndex]);
            GameAssets.symbolSprite.setPosition(textX, rowY - (GameAssets.symbolSprite.getHeight() >> 1));
            GameAssets.symbolSprite.paint(canvas);
            textX += GameAssets.symbolSprite.getWidth();

            String equalsText = "=" + bonusRewards[frameIndex];
            GameAssets.fontNormal.drawText(canvas, equalsText.toCharArray(), textX, rowY - (GameAssets.fontNormal.getLineHeight() >> 1), 20);
            equalsText.toCharArray();
            frameIndex++;

            sectionTop += GameAssets.rowImage.getHeight() + rowSpacing;
        }

        // The third section starts below both earlier sections and both paddings, measured from
        // the final clip top and moved up by the scroll offset.
        sectionTop = clipTop + firstSectionHeight + secondSectionHeight + (sectionPadding << 1) - scrollOffset;
        canvas.drawImage(GameAssets.headerImage, centerX - (GameAssets.headerImage.getWidth() >> 1), sectionTop, 20);
        String thirdFirstLine = "";
        String thirdSecondLine = "";
        int overridePlacement = 0;

        // Same two-line rule as the first header, with the same need for a space in a long title.
        // On 240x320 and up, Spanish moves the first line one pixel further down.
        if (GameAssets.payLinesTitle.length() > 13) {
            if (Language.code.compareTo("de") == 0) {
                thirdFirstLine = "AUSZAHLUNGS-";
                thirdSecondLine = "REIHEN";
            } else {
                int separatorIndex = GameAssets.payLinesTitle.lastIndexOf(' ');
                thirdFirstLine = GameAssets.payLinesTitle.substring(0, separatorIndex);
                thirdSecondLine = GameAssets.payLinesTitle.substring(separatorIndex + 1, GameAssets.payLinesTitle.length());
            }
        }

        if (MainCanvas.width >= 240 && MainCanvas.height >= 320 && Language.code.compareTo("es") == 0) {
            overridePlacement = 1;
        }

        if (GameAssets.payLinesTitle.length() > 13) {
            GameAssets.fontNormal.drawText(canvas, thirdFirstLine.toCharArray(), centerX,
                    sectionTop + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2 - (GameAssets.fontNormal.getLineHeight() >> 1) + lineOffset + overridePlacement + yAdjust,
                    17);
            GameAssets.fontNormal.drawText(canvas, thirdSecondLine.toCharArray(), centerX,
                    sectionTop + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2 + (GameAssets.fontNormal.getLineHeight() >> 1) - lineOffset,
                    17);
        } else {
            GameAssets.fontNormal.drawText(canvas, GameAssets.payLinesTitle.toCharArray(), centerX,
                    sectionTop + (GameAssets.headerImage.getHeight() >> 1) - (GameAssets.fontNormal.getLineHeight() >> 1) - topY2, 17);
        }

        // Each pay-line cell is a number sprite followed by a line image, and dotInset splits the
        // leftover width into four gaps around the three cells. In the middle term, (dotWidth -
        // line width) >> 1 applies, because subtraction binds tighter than shift. Example:
        // sectionWidth 200, line image 40, number 10, centerX 120 give dotWidth 50 and dotInset
        // 12. The line images land at 41, 104 and 167, leaving 13-pixel gaps between cells.
        int dotWidth = GameAssets.lineImage.getWidth() + GameAssets.lineNumberSprite.getWidth();
        int dotInset = (sectionWidth - dotWidth * 3) >> 2;
        int dotLeft = centerX - (sectionWidth >> 1);
        int[] dotXPositions = new int[]{
                dotLeft + dotInset + dotWidth - GameAssets.lineImage.getWidth() - 1,
                centerX - (GameAssets.lineImage.getWidth() >> 1) + (dotWidth - GameAssets.lineImage.getWidth() >> 1) - 1,
                centerX + (sectionWidth >> 1) - dotInset - GameAssets.lineImage.getWidth() - 1
        };
        // Below 240x320, the two outer cells move one pixel further out.
        if (!(MainCanvas.width >= 240) || !(MainCanvas.height >= 320)) {
            dotXPositions[0] = dotXPositions[0] - 1;
            dotXPositions[2] = dotXPositions[2] + 1;
        }

        frameIndex = 0;
        sectionTop = sectionTop + (GameAssets.headerImage.getHeight() + lineGap);
        // A 16th of the image size, at least 1. The vertical value then drops by one on 360x640
        // and up, which can make it zero.
        int dotInsetX = GameAssets.lineImage.getWidth() >> 4;
        if (dotInsetX < 1) {
            dotInsetX = 1;
        }

        int dotInsetY = GameAssets.lineImage.getHeight() >> 4;
        if (dotInsetY < 1) {
            dotInsetY = 1;
        }

        if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
            dotInsetY--;
        }

        // Three horizontal dot positions (left, centre, right) and three vertical ones (top,
        // middle, bottom) inside a line image. Example with a 48x48 image and insets of 3: x is
        // 10, 24 and 37, and y is 11, 24 and 37.
        int[] dotOffsetX = new int[]{
                (GameAssets.lineImage.getWidth() >> 1) / 3 + dotInsetX - 1,
                GameAssets.lineImage.getWidth() >> 1,
                GameAssets.lineImage.getWidth() - (GameAssets.lineImage.getWidth() >> 1) / 3 - dotInsetX
        };
        int[] dotOffsetY = new int[]{
                (GameAssets.lineImage.getHeight() >> 1) / 3 + dotInsetY,
                GameAssets.lineImage.getHeight() >> 1,
                GameAssets.lineImage.getHeight() - (GameAssets.lineImage.getHeight() >> 1) / 3 - dotInsetY
        };

        // Only on screens from 240x320 up to below 320x480 do the outer x positions move one pixel
        // inwards.
        if (!(MainCanvas.width >= 320) || !(MainCanvas.height >= 480)) {
            if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                dotOffsetX[0] = dotOffsetX[0] + 1;
                dotOffsetX[2] = dotOffsetX[2] - 1;
            }
        }

        // row (top, middle, bottom) of each dot, three per pay line
        int[] logoFrames = new int[]{1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 1, 2, 2, 1, 0, 1, 0, 1, 1, 2, 1, 0, 1, 0, 2, 1, 2};
        // logoIndex walks all 27 entries across the nine cells, three per cell, while frameIndex
        // picks number frames 0 to 8.
        int logoIndex = 0;

        for (int row = 0; row < 3; row++) {
            // Number sprites are centred a 16th of the image height below the line image's middle.
            int rowY = sectionTop + (GameAssets.lineImage.getHeight() >> 1) + (GameAssets.lineImage.getHeight() >> 4);

            for (int column = 0; column < 3; column++) {
                canvas.drawImage(GameAssets.lineImage, dotXPositions[column], sectionTop, 20);

                for (int variant = 0; variant < 3; variant++) {
                    // Each dot takes its x from the variant and its y from the row the table
                    // gives, and is centred on that point.
                    canvas.drawImage(GameAssets.dotImage,
                            (dotXPositions[column] + dotOffsetX[variant]) - (GameAssets.dotImage.getWidth() >> 1),
                            (sectionTop + dotOffsetY[logoFrames[logoIndex]]) - (GameAssets.dotImage.getHeight() >> 1),
                            20);
                    logoIndex++;
                }

                GameAssets.lineNumberSprite.setFrame(frameIndex);
                // The number sprite sits just left of its line image and overlaps it by one pixel.
                GameAssets.lineNumberSprite.setPosition(dotXPositions[column] - GameAssets.lineNumberSprite.getWidth() + 1,
                        rowY - (GameAssets.lineNumberSprite.getHeight() >> 1) - 1);
                GameAssets.lineNumberSprite.paint(canvas);

                frameIndex++;
            }

            // Advancing two rowSpacing per row is what the rowSpacing << 2 in thirdSectionHeight
            // covers for the two gaps.
            sectionTop += GameAssets.lineImage.getHeight() + (rowSpacing << 1);
        }

        // The clip is reset so the arrows can be drawn outside the content band.
        canvas.setClip(0, 0, MainCanvas.width, MainCanvas.height);

        // The up arrow (frame 15) shows only when scrolled down, and the down arrow (frame 14)
        // only while more content lies below. Their x adds slideX to the unslid tap areas.
        if (scrollOffset > 0) {
            GameAssets.arrowSprite.setFrame(15);
            GameAssets.arrowSprite.setPosition(GameAssets.slideX + topHitArea.x, topHitArea.y);
            GameAssets.arrowSprite.paint(canvas);
        }

        if (scrollOffset < maxScroll) {
            GameAssets.arrowSprite.setFrame(14);
            GameAssets.arrowSprite.setPosition(GameAssets.slideX + bottomHitArea.x, bottomHitArea.y);
            GameAssets.arrowSprite.paint(canvas);
        }
    }

    /**
     * Opens the overlay or starts closing it; ignored while input is locked, another panel is
     * visible or a popup is active. Opening resets the scroll and sets both flags so update slides
     * the panel in. Closing only clears dragging, which leaves scrolling true so update slides the
     * panel out to slideTargetX and finishes there.
     */
    public static void toggle() {
        if (GameAssets.inputLocked || HelpPanel.visible || MenuPanel.visible || MainCanvas.popupState != 0) {
            return;
        }

        if (!dragging) {
            scrollOffset = 0;
            dragging = true;
            scrolling = true;
            MainCanvas.onPopupOpened();
            GameAssets.setOverlay(true);
        } else {
            dragging = false;
        }
    }

    /**
     * Handles a tap in screen coordinates while open. The close button is tested first, then the
     * two arrow areas, each moving the offset by one font line height, clamped to 0..maxScroll. A
     * tap on an arrow area returns without reaching pointerHeld. A tap elsewhere inside the panel
     * sets pointerHeld, which makes update cancel momentum.
     */
    public static void handlePointer(int x, int y) {
        if (!dragging) {
            return;
        }

        if (GameAssets.hitsCloseButton(x, y)) {
            toggle();
            return;
        }

        if (topHitArea.contains(x, y)) {
            if (scrolling
                    && dragging
                    && scrollOffset > 0) {
                // Example: a 16-pixel line height at offset 10 gives -6, which is clamped to 0.
                scrollOffset -= GameAssets.fontNormal.getLineHeight();
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            return;
        }

        if (bottomHitArea.contains(x, y)) {
            if (scrolling
                    && dragging
                    && scrollOffset < maxScroll) {
                scrollOffset += GameAssets.fontNormal.getLineHeight();
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            }
            return;
        }

        if (contains(x, y)) {
            GameAssets.pointerHeld = true;
        }
    }

    /**
     * Strict comparisons exclude the border pixels. The unslid origin is used, so during a slide
     * the tested rectangle differs from where the panel is drawn.
     */
    public static boolean contains(int px, int py) {
        return px > originX
                && px < originX + viewWidth
                && py > originY
                && py < originY + viewHeight;
    }
}
