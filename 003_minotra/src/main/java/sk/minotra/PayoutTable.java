package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.geom.Rect;
import sk.minotra.gfx.Panel;
import sk.minotra.ui.GameScreen;

/**
 * A static overlay that shows three stacked sections, scrolled vertically by scrollOffset and slid
 * horizontally by GameScreen.slideX.
 */
public final class PayoutTable {

    private static int originX = 0;
    private static int originY = 0;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    /**
     * Kept within 0..maxScroll by update and handlePointer whenever maxScroll is non-negative.
     */
    public static int scrollOffset = 0;
    private static int maxScroll = 0;
    private static int contentHeight = 0;
    private static int firstSectionHeight = 0;
    private static int secondSectionHeight = 0;
    private static int thirdSectionHeight = 0;
    private static int rowSpacing = 0;
    private static int lineGap = 0;
    private static int sectionPadding = 0;
    public static boolean dragging = false;
    public static boolean scrolling = false;
    private static Rect topHitArea;
    private static Rect bottomHitArea;

    /**
     * Geometry is computed once, while viewWidth or viewHeight is still 0. Later calls only clear
     * the fling, recompute maxScroll from the cached contentHeight and rewind to the top.
     */
    public static void layout() {
        if (viewWidth == 0 || viewHeight == 0) {
            originX = (ScreenSize.width >> 1) - (GameScreen.panelWidth >> 1);
            originY = (ScreenSize.height >> 1) - (GameScreen.arrowSprite.getHeight() >> 1) - (GameScreen.panelHeight >> 1);
            viewWidth = GameScreen.panelWidth;
            viewHeight = GameScreen.panelHeight;
            rowSpacing = GameScreen.rowImage.getHeight() >> 3;
            // Row images under 8 px would give 0 spacing. The minimum gap is one pixel.
            if (rowSpacing < 1) {
                rowSpacing = 1;
            }
            lineGap = 1;
            sectionPadding = (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.headerImage.getHeight() >> 3);
            // Five rows have four gaps between them. Example: 48 px header, 40 px rows, spacing 5
            // gives 48 + 200 + 1 + 20 = 269. Must match the row step in paint's first loop.
            firstSectionHeight = GameScreen.headerImage.getHeight() + (GameScreen.rowImage.getHeight() * 5) + lineGap + (rowSpacing << 2);
            secondSectionHeight = GameScreen.headerImage.getHeight() + (GameScreen.rowImage.getHeight() * 3) + lineGap + (rowSpacing << 1);
            // The three line rows are spaced rowSpacing << 1 apart in paint, so two gaps add
            // rowSpacing << 2.
            thirdSectionHeight = GameScreen.headerImage.getHeight() + (GameScreen.lineImage.getHeight() * 3) + lineGap + (rowSpacing << 2);
            // sectionPadding appears twice because paint puts one padding before the second and
            // one before the third header.
            contentHeight = firstSectionHeight + secondSectionHeight + thirdSectionHeight + (sectionPadding << 1);
            int visibleWidth = GameScreen.panelWidth;
            int visibleHeight = GameScreen.panelHeight;
            int offsetY = originY + (viewHeight >> 1);
            int inset = GameScreen.frameInset(visibleWidth);
            int topY = (offsetY - (visibleHeight >> 1)) + inset - (GameScreen.arrowSprite.getHeight() >> 1);
            int bottomY = (offsetY + (visibleHeight >> 1)) - inset + (GameScreen.arrowSprite.getHeight() >> 1) + 1;

            int scrollButtonSpacing = (GameScreen.arrowSprite.getHeight() >> 1) + (GameScreen.arrowSprite.getHeight() >> 3);
            // Screens below 360x640 get a larger arrow gap on some height bands. Heights outside
            // those bands keep the base gap.
            if (ScreenSize.width < 360 || ScreenSize.height < 640) {
                if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
                    scrollButtonSpacing += GameScreen.arrowSprite.getHeight() >> 4;
                } else if (ScreenSize.width >= 240 && ScreenSize.height >= 320) {
                    if (ScreenSize.height >= 400) {
                        scrollButtonSpacing += GameScreen.arrowSprite.getHeight() >> 2;
                    } else if (ScreenSize.height >= 360) {
                        scrollButtonSpacing += GameScreen.arrowSprite.getHeight() >> 3;
                    }
                } else if (ScreenSize.width >= 176 && ScreenSize.height >= 220) {
                    if (ScreenSize.height >= 287) {
                        scrollButtonSpacing += GameScreen.arrowSprite.getHeight() >> 2;
                    } else if (ScreenSize.height >= 260) {
                        scrollButtonSpacing += GameScreen.arrowSprite.getHeight() >> 3;
                    }
                }
            }

            // The arrows are centred on the screen, not on originX. They sit scrollButtonSpacing
            // outside the panel's inset top and bottom edges.
            topHitArea = new Rect((ScreenSize.width >> 1) - (GameScreen.arrowSprite.getWidth() >> 1),
                    topY - scrollButtonSpacing,
                    GameScreen.arrowSprite.getWidth(),
                    GameScreen.arrowSprite.getHeight());
            bottomHitArea = new Rect((ScreenSize.width >> 1) - (GameScreen.arrowSprite.getWidth() >> 1),
                    bottomY - GameScreen.arrowSprite.getHeight() + scrollButtonSpacing,
                    GameScreen.arrowSprite.getWidth(),
                    GameScreen.arrowSprite.getHeight());
        }
        // Clears any fling left from the last time the table was open.
        GameScreen.scrollVelocity = 0;
        // maxScroll uses an inset derived from panelHeight, while the hit areas above use one
        // derived from panelWidth.
        int inset = GameScreen.frameInset(GameScreen.panelHeight);
        int visibleHeight = GameScreen.panelHeight - (inset << 1);
        // Negative when the content fits. Then neither arrow shows and update never moves the
        // offset. Example: content 700, panel 400, inset 20 gives 700 - 360 = 340.
        maxScroll = contentHeight - visibleHeight;
        scrollOffset = 0;
    }

    public static void update() {
        // slide the panel in while open, out towards the target while closing
        if (scrolling) {
            if (dragging) {
                if (GameScreen.slideX != 0) {
                    GameScreen.slideX -= GameScreen.slideSpeed;
                    if (GameScreen.slideX < 0) {
                        GameScreen.slideX = 0;
                    }
                }
            } else if (GameScreen.slideX != GameScreen.slideTargetX) {
                GameScreen.slideX -= GameScreen.slideSpeed;
                if (GameScreen.slideX < GameScreen.slideTargetX) {
                    GameScreen.slideX = GameScreen.slideTargetX;
                }
                if (GameScreen.slideX == GameScreen.slideTargetX) {
                    scrolling = false;
                    MainCanvas.repaintAll = true;
                    GameScreen.onSlideFinished();
                }
            }
        }

        if (dragging) {
            if (GameScreen.scrollVelocity < 0) {
                if (scrollOffset > 0) {
                    scrollOffset += GameScreen.scrollVelocity;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                        GameScreen.scrollVelocity = 0;
                    } else {
                        // While the pointer is held, each velocity value is applied for one frame
                        // only, so the content follows the finger instead of coasting.
                        if (GameScreen.pointerHeld) {
                            GameScreen.scrollVelocity = 0;
                        } else {
                            // Friction of height >> 6 per frame. On a 640 px screen a fling of -35
                            // goes -25, -15, -5, then clamps to 0.
                            GameScreen.scrollVelocity += ScreenSize.height >> 6;
                            if (GameScreen.scrollVelocity > 0) {
                                GameScreen.scrollVelocity = 0;
                            }
                        }
                    }
                } else {
                    GameScreen.scrollVelocity = 0;
                }
            }

            if (GameScreen.scrollVelocity > 0) {
                if (scrollOffset < maxScroll) {
                    scrollOffset += GameScreen.scrollVelocity;
                    if (scrollOffset >= maxScroll) {
                        scrollOffset = maxScroll;
                    } else {
                        if (!GameScreen.pointerHeld) {
                            GameScreen.scrollVelocity -= ScreenSize.height >> 6;
                            if (GameScreen.scrollVelocity >= 0) {
                                // Keeps the remaining positive velocity for the next frame. Every
                                // other outcome, including hitting maxScroll or a held pointer,
                                // drops to the zeroing below.
                                return;
                            }
                        }
                    }
                }
                GameScreen.scrollVelocity = 0;
            }
        }
    }

    public static void paint(Graphics canvas) {
        int centerX = GameScreen.slideX + originX + (viewWidth >> 1);
        int centerY = originY + (viewHeight >> 1);
        int topY2 = -(GameScreen.font.getHeight() >> 3);

        if (ScreenSize.width < 480 || ScreenSize.height < 800) {
            if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
                topY2--;
            } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
                topY2--;
            }
        }

        int lineOffset = 1;
        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            lineOffset = 4;
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            lineOffset = 4;
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            lineOffset = 4;
        }

        Panel.draw(canvas, GameScreen.panelStyle, new Rect(centerX - (viewWidth >> 1),
                centerY - (viewHeight >> 1),
                viewWidth,
                viewHeight));

        int visibleWidth = GameScreen.panelWidth;
        int visibleHeight = GameScreen.panelHeight;
        int horizontalInset = GameScreen.frameInset(visibleWidth);
        int clipTop = centerY - (visibleHeight >> 1) + horizontalInset;
        int clipBottom = centerY + (visibleHeight >> 1) - horizontalInset;

        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            clipTop -= 16;
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            clipTop -= 12;
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            clipTop -= 12;
        } else if (ScreenSize.width >= 240 && ScreenSize.height >= 320) {
            clipTop--;
        } else if (ScreenSize.width >= 176 && ScreenSize.height >= 200) {
            clipTop -= 2;
        }

        if (ScreenSize.width >= 240 && ScreenSize.height >= 320) {
            clipBottom += 2;
        } else if (ScreenSize.width >= 176 && ScreenSize.height >= 200) {
            clipBottom += 2;
        }

        // contentY uses the lowered clipTop, so on the larger tiers the first header starts above
        // the clip edge restored just below. The 240x320 and 176x200 tiers are not restored and
        // keep their lowered clip.
        int contentY = clipTop - scrollOffset + (GameScreen.headerImage.getHeight() >> 2) - (GameScreen.headerImage.getHeight() >> 4);

        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            clipTop += 16;
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            clipTop += 12;
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            clipTop += 12;
        }

        canvas.setClip(0, clipTop, ScreenSize.width, clipBottom - clipTop);

        // For drawImage, anchor 20 is TOP|LEFT. The centred text calls pass 17.
        canvas.drawImage(GameScreen.headerImage, centerX - (GameScreen.headerImage.getWidth() >> 1), contentY, 20);

        String firstLine = "";
        String secondLine = "";
        int yAdjust = 0;
        if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            yAdjust = 0;
        } else {
            yAdjust = 1;
        }

        // German gets fixed split words. Other languages split at the last space.
        if (GameScreen.payTableTitle.length() > 13) {
            if (Localization.language.compareTo("de") == 0) {
                firstLine = "AUSZAHLUNGS-";
                secondLine = "TABELLE";
            } else {
                int separatorIndex = GameScreen.payTableTitle.lastIndexOf(' ');
                // A title longer than 13 chars must contain a space. Without one, lastIndexOf
                // gives -1 and substring(0, -1) throws.
                firstLine = GameScreen.payTableTitle.substring(0, separatorIndex);
                secondLine = GameScreen.payTableTitle.substring(separatorIndex + 1, GameScreen.payTableTitle.length());
            }
        }

        if (GameScreen.payTableTitle.length() > 13) {
            GameScreen.font.drawChars(canvas, firstLine.toCharArray(), centerX,
                    contentY + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2 - (GameScreen.font.getHeight() >> 1) + lineOffset + yAdjust,
                    17);
            GameScreen.font.drawChars(canvas, secondLine.toCharArray(), centerX,
                    contentY + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2 + (GameScreen.font.getHeight() >> 1) - lineOffset,
                    17);
        } else {
            GameScreen.font.drawChars(canvas, GameScreen.payTableTitle.toCharArray(), centerX,
                    contentY + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2, 17);
        }

        int xOffset;
        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            xOffset = GameScreen.font.getCharWidth() * 6;
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            xOffset = GameScreen.font.getCharWidth() << 2;
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            xOffset = GameScreen.font.getCharWidth() * 3;
        } else {
            xOffset = GameScreen.font.getCharWidth() << 1;
        }

        int sectionWidth = visibleWidth - (horizontalInset << 1);
        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            // keep width
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            if (ScreenSize.width >= 480) {
                sectionWidth -= visibleWidth >> 3;
            }
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            if (ScreenSize.width >= 640) {
                sectionWidth -= visibleWidth >> 3;
            } else if (ScreenSize.width >= 360) {
                sectionWidth -= visibleWidth >> 4;
            }
        } else if (ScreenSize.width >= 240 && ScreenSize.height >= 320) {
            if (ScreenSize.width >= 480) {
                sectionWidth -= visibleWidth >> 3;
            } else if (ScreenSize.width >= 360) {
                sectionWidth -= visibleWidth >> 2;
            } else if (ScreenSize.width >= 352) {
                sectionWidth -= (visibleWidth >> 3) + (visibleWidth >> 4);
            }
        } else if (ScreenSize.width >= 176 && ScreenSize.height >= 220) {
            if (ScreenSize.width >= 320) {
                sectionWidth -= visibleWidth >> 4;
            } else if (ScreenSize.width >= 240) {
                sectionWidth -= (visibleWidth >> 3) + (visibleWidth >> 5);
            }
        }

        int columnLeft = centerX - (sectionWidth >> 1);
        int columnRight = centerX + (sectionWidth >> 1) - GameScreen.rowImage.getWidth();
        int[] columnOffsets = new int[]{columnLeft, columnRight};
        // Both arrays are indexed by frameIndex 0..9 across five rows of two columns. They must
        // keep ten entries and stay paired by position.
        int[] symbolFrames = new int[]{1, 10, 5, 7, 4, 9, 3, 8, 3, 6};
        int[] symbolMultipliers = new int[]{1000, 25, 100, 20, 75, 15, 50, 10, 15, 5};
        int sectionTop = contentY + (GameScreen.headerImage.getHeight() + lineGap);
        String multiplierLabel = "3X";
        String suffix = " " + GameScreen.anyLabel;
        // Larger screens put two spaces before anyLabel.
        if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            suffix = "  " + GameScreen.anyLabel;
        }

        int frameIndex = 0;

        for (int row = 0; row < 5; row++) {
            int rowY = sectionTop + (GameScreen.rowImage.getHeight() >> 1);

            for (int column = 0; column < 2; column++) {
                int left = columnOffsets[column];
                canvas.drawImage(GameScreen.rowImage, left, sectionTop, 20);
                int textX = left + xOffset;
                // Entry 8 carries the extra anyLabel suffix, so its text starts further left to
                // make room.
                if (frameIndex == 8) {
                    if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
                        textX -= GameScreen.font.getCharWidth() * 3;
                    } else {
                        textX -= GameScreen.font.getCharWidth() >> 1;
                    }
                }

                if (!(ScreenSize.width >= 240 && ScreenSize.height >= 320) && column == 1) {
                    textX += GameScreen.font.getCharWidth() >> 1;
                }

                GameScreen.font.drawChars(canvas, multiplierLabel.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
                int textW = GameScreen.font.getCharsWidth(multiplierLabel.toCharArray());

                if (frameIndex == 8) {
                    // Below the largest tier, the suffix is drawn one char width back over the end
                    // of "3X".
                    if (ScreenSize.width < 480 || ScreenSize.height < 800) {
                        textW -= GameScreen.font.getCharWidth();
                    }

                    GameScreen.font.drawChars(canvas, suffix.toCharArray(), textX + textW, rowY - (GameScreen.font.getHeight() >> 1), 20);
                    textW += GameScreen.font.getCharsWidth(suffix.toCharArray());
                }

                textX += textW;
                // On the smallest screens the symbol is pulled half a char left. Entry 8 already
                // moved with its suffix, so it is skipped.
                if ((ScreenSize.width < 240 || ScreenSize.height < 320) && frameIndex != 8) {
                    textX -= GameScreen.font.getCharWidth() >> 1;
                }

                GameScreen.symbolSprite.setFrame(symbolFrames[frameIndex]);
                GameScreen.symbolSprite.setPosition(textX, rowY - (GameScreen.symbolSprite.getHeight() >> 1));
                GameScreen.symbolSprite.paint(canvas);
                textX += GameScreen.symbolSprite.getWidth();

                String equalsText = "=" + symbolMultipliers[frameIndex] + "X";
                GameScreen.font.drawChars(canvas, equalsText.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
                equalsText.toCharArray();
                frameIndex++;
            }

            sectionTop += GameScreen.rowImage.getHeight() + rowSpacing;
        }

        // Later sections are anchored to the restored clipTop and the cached heights, not to where
        // the first loop ended. The tier shift at 186-194 therefore moves only the first section.
        sectionTop = clipTop + firstSectionHeight + sectionPadding - scrollOffset;
        canvas.drawImage(GameScreen.headerImage, centerX - (GameScreen.headerImage.getWidth() >> 1), sectionTop, 20);
        GameScreen.font.drawChars(canvas, GameScreen.bonusTitle.toCharArray(), centerX,
                sectionTop + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2, 17);

        int[] bonusSymbolFrames = new int[]{2, 0, 0};
        String[] bonusRewards = new String[]{GameScreen.bonusTitle, "5 " + GameScreen.spinsLabel, "3 " + GameScreen.spinsLabel};
        int[] rowIconOffsets;
        // This language and size test is repeated at 386 and 394. All three must agree, or the
        // offset will not match the row image drawn.
        if (ScreenSize.width >= 240 && ScreenSize.height >= 320
                && !(Localization.language.compareTo("es") == 0 || Localization.language.compareTo("br") == 0 || Localization.language.compareTo("fr") == 0)) {
            rowIconOffsets = new int[]{centerX - (GameScreen.rowImage.getWidth() >> 1)};
        } else {
            rowIconOffsets = new int[]{centerX - (GameScreen.narrowRowImage.getWidth() >> 1)};
        }

        if (ScreenSize.width >= 480 && ScreenSize.height >= 800) {
            xOffset = GameScreen.font.getCharWidth() * 5;
        } else if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            xOffset = GameScreen.font.getCharWidth() << 2;
        } else if (ScreenSize.width >= 320 && ScreenSize.height >= 480) {
            xOffset = GameScreen.font.getCharWidth() * 3;
        } else {
            xOffset = GameScreen.font.getCharWidth() << 1;
        }

        frameIndex = 0;
        sectionTop = sectionTop + (GameScreen.headerImage.getHeight() + lineGap);
        multiplierLabel = "3X";
        String labelB = "2X";

        for (int row = 0; row < 3; row++) {
            int rowY = sectionTop + (GameScreen.rowImage.getHeight() >> 1);

            if (ScreenSize.width >= 240 && ScreenSize.height >= 320
                    && !(Localization.language.compareTo("es") == 0 || Localization.language.compareTo("br") == 0 || Localization.language.compareTo("fr") == 0)) {
                canvas.drawImage(GameScreen.rowImage, rowIconOffsets[0], sectionTop, 20);
            } else {
                canvas.drawImage(GameScreen.narrowRowImage, rowIconOffsets[0], sectionTop, 20);
            }

            int textX = rowIconOffsets[0] + xOffset;
            if (ScreenSize.width >= 240 && ScreenSize.height >= 320
                    && !(Localization.language.compareTo("es") == 0 || Localization.language.compareTo("br") == 0 || Localization.language.compareTo("fr") == 0)) {
                textX -= GameScreen.font.getCharWidth() >> 1;
            }

            int textW;
            // Bonus rows 0 and 2 use "2X" and row 1 uses "3X". bonusSymbolFrames and bonusRewards
            // need three entries each.
            if (frameIndex == 0) {
                GameScreen.font.drawChars(canvas, labelB.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
                textW = GameScreen.font.getCharsWidth(labelB.toCharArray());
            } else if (frameIndex == 1) {
                GameScreen.font.drawChars(canvas, multiplierLabel.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
                textW = GameScreen.font.getCharsWidth(multiplierLabel.toCharArray());
            } else {
                GameScreen.font.drawChars(canvas, labelB.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
                textW = GameScreen.font.getCharsWidth(labelB.toCharArray());
            }
            textX += textW;

            GameScreen.symbolSprite.setFrame(bonusSymbolFrames[frameIndex]);
            GameScreen.symbolSprite.setPosition(textX, rowY - (GameScreen.symbolSprite.getHeight() >> 1));
            GameScreen.symbolSprite.paint(canvas);
            textX += GameScreen.symbolSprite.getWidth();

            String equalsText = "=" + bonusRewards[frameIndex];
            GameScreen.font.drawChars(canvas, equalsText.toCharArray(), textX, rowY - (GameScreen.font.getHeight() >> 1), 20);
            equalsText.toCharArray();
            frameIndex++;

            sectionTop += GameScreen.rowImage.getHeight() + rowSpacing;
        }

        sectionTop = clipTop + firstSectionHeight + secondSectionHeight + (sectionPadding << 1) - scrollOffset;
        canvas.drawImage(GameScreen.headerImage, centerX - (GameScreen.headerImage.getWidth() >> 1), sectionTop, 20);
        String thirdFirstLine = "";
        String thirdSecondLine = "";
        int overridePlacement = 0;

        if (GameScreen.payLinesTitle.length() > 13) {
            if (Localization.language.compareTo("de") == 0) {
                thirdFirstLine = "AUSZAHLUNGS-";
                thirdSecondLine = "REIHEN";
            } else {
                int separatorIndex = GameScreen.payLinesTitle.lastIndexOf(' ');
                thirdFirstLine = GameScreen.payLinesTitle.substring(0, separatorIndex);
                thirdSecondLine = GameScreen.payLinesTitle.substring(separatorIndex + 1, GameScreen.payLinesTitle.length());
            }
        }

        // Spanish on 240x320 and up moves the first line of the pay-lines title down one pixel.
        if (ScreenSize.width >= 240 && ScreenSize.height >= 320 && Localization.language.compareTo("es") == 0) {
            overridePlacement = 1;
        }

        if (GameScreen.payLinesTitle.length() > 13) {
            GameScreen.font.drawChars(canvas, thirdFirstLine.toCharArray(), centerX,
                    sectionTop + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2 - (GameScreen.font.getHeight() >> 1) + lineOffset + overridePlacement + yAdjust,
                    17);
            GameScreen.font.drawChars(canvas, thirdSecondLine.toCharArray(), centerX,
                    sectionTop + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2 + (GameScreen.font.getHeight() >> 1) - lineOffset,
                    17);
        } else {
            GameScreen.font.drawChars(canvas, GameScreen.payLinesTitle.toCharArray(), centerX,
                    sectionTop + (GameScreen.headerImage.getHeight() >> 1) - (GameScreen.font.getHeight() >> 1) - topY2, 17);
        }

        int dotWidth = GameScreen.lineImage.getWidth() + GameScreen.lineNumberSprite.getWidth();
        // Splits the leftover width into four equal gaps around three boxes. A box is a number
        // sprite plus a line image. Example: 200 - 3 * 50 = 50, >> 2 = 12 px.
        int dotInset = (sectionWidth - dotWidth * 3) >> 2;
        int dotLeft = centerX - (sectionWidth >> 1);
        int[] dotXPositions = new int[]{
                dotLeft + dotInset + dotWidth - GameScreen.lineImage.getWidth() - 1,
                centerX - (GameScreen.lineImage.getWidth() >> 1) + (dotWidth - GameScreen.lineImage.getWidth() >> 1) - 1,
                centerX + (sectionWidth >> 1) - dotInset - GameScreen.lineImage.getWidth() - 1
        };
        // Below 240x320 the outer boxes move one pixel further apart.
        if (!(ScreenSize.width >= 240) || !(ScreenSize.height >= 320)) {
            dotXPositions[0] = dotXPositions[0] - 1;
            dotXPositions[2] = dotXPositions[2] + 1;
        }

        frameIndex = 0;
        sectionTop = sectionTop + (GameScreen.headerImage.getHeight() + lineGap);
        int dotInsetX = GameScreen.lineImage.getWidth() >> 4;
        if (dotInsetX < 1) {
            dotInsetX = 1;
        }

        int dotInsetY = GameScreen.lineImage.getHeight() >> 4;
        if (dotInsetY < 1) {
            dotInsetY = 1;
        }

        // This decrement comes after the clamp, so on this tier dotInsetY can be 0.
        if (ScreenSize.width >= 360 && ScreenSize.height >= 640) {
            dotInsetY--;
        }

        // Dots sit at about 1/6, 1/2 and 5/6 of the line image. Example: width 48 and inset 3 give
        // 8 + 3 - 1 = 10, 24 and 48 - 8 - 3 = 37.
        int[] dotOffsetX = new int[]{
                (GameScreen.lineImage.getWidth() >> 1) / 3 + dotInsetX - 1,
                GameScreen.lineImage.getWidth() >> 1,
                GameScreen.lineImage.getWidth() - (GameScreen.lineImage.getWidth() >> 1) / 3 - dotInsetX
        };
        int[] dotOffsetY = new int[]{
                (GameScreen.lineImage.getHeight() >> 1) / 3 + dotInsetY,
                GameScreen.lineImage.getHeight() >> 1,
                GameScreen.lineImage.getHeight() - (GameScreen.lineImage.getHeight() >> 1) / 3 - dotInsetY
        };

        // Only screens from 240x320 up to but not including 320x480 pull the outer dots one pixel
        // inward.
        if (!(ScreenSize.width >= 320) || !(ScreenSize.height >= 480)) {
            if (ScreenSize.width >= 240 && ScreenSize.height >= 320) {
                dotOffsetX[0] = dotOffsetX[0] + 1;
                dotOffsetX[2] = dotOffsetX[2] - 1;
            }
        }

        // row (top, middle, bottom) of each dot, three per pay line
        int[] logoFrames = new int[]{1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 1, 2, 2, 1, 0, 1, 0, 1, 1, 2, 1, 0, 1, 0, 2, 1, 2};
        // logoIndex runs through all 27 entries across the nine lines and is never reset per row.
        // Each value 0..2 picks a dotOffsetY.
        int logoIndex = 0;

        for (int row = 0; row < 3; row++) {
            // The line-number sprite is centred slightly below the middle of its line image.
            int rowY = sectionTop + (GameScreen.lineImage.getHeight() >> 1) + (GameScreen.lineImage.getHeight() >> 4);

            for (int column = 0; column < 3; column++) {
                canvas.drawImage(GameScreen.lineImage, dotXPositions[column], sectionTop, 20);

                for (int variant = 0; variant < 3; variant++) {
                    canvas.drawImage(GameScreen.dotImage,
                            (dotXPositions[column] + dotOffsetX[variant]) - (GameScreen.dotImage.getWidth() >> 1),
                            (sectionTop + dotOffsetY[logoFrames[logoIndex]]) - (GameScreen.dotImage.getHeight() >> 1),
                            20);
                    logoIndex++;
                }

                // Frames 0..8 follow the nine lines in row-major order.
                GameScreen.lineNumberSprite.setFrame(frameIndex);
                GameScreen.lineNumberSprite.setPosition(dotXPositions[column] - GameScreen.lineNumberSprite.getWidth() + 1,
                        rowY - (GameScreen.lineNumberSprite.getHeight() >> 1) - 1);
                GameScreen.lineNumberSprite.paint(canvas);

                frameIndex++;
            }

            sectionTop += GameScreen.lineImage.getHeight() + (rowSpacing << 1);
        }

        // The clip is reset before the arrows because they lie outside the panel's content clip.
        canvas.setClip(0, 0, ScreenSize.width, ScreenSize.height);

        // The arrow at the top shows only when there is something above, and the bottom one only
        // below maxScroll.
        if (scrollOffset > 0) {
            GameScreen.arrowSprite.setFrame(15);
            // The hit rects are stored without slideX. Only the drawn arrow follows the slide.
            GameScreen.arrowSprite.setPosition(GameScreen.slideX + topHitArea.x, topHitArea.y);
            GameScreen.arrowSprite.paint(canvas);
        }

        if (scrollOffset < maxScroll) {
            GameScreen.arrowSprite.setFrame(14);
            GameScreen.arrowSprite.setPosition(GameScreen.slideX + bottomHitArea.x, bottomHitArea.y);
            GameScreen.arrowSprite.paint(canvas);
        }
    }

    public static void toggle() {
        // Ignored while input is locked or another panel or popup is showing.
        if (GameScreen.inputLocked || HelpPanel.visible || MenuPanel.visible || MainCanvas.popupState != 0) {
            return;
        }

        // Opening rewinds the content and starts the slide-in. Closing only clears dragging;
        // scrolling stays set so update runs the slide-out.
        if (!dragging) {
            scrollOffset = 0;
            dragging = true;
            scrolling = true;
            MainCanvas.onPopupOpened();
            GameScreen.setOverlay(true);
        } else {
            dragging = false;
        }
    }

    public static void handlePointer(int x, int y) {
        if (!dragging) {
            return;
        }

        // The close button is tested before the arrows, so an overlap closes the table.
        if (GameScreen.hitsCloseButton(x, y)) {
            toggle();
            return;
        }

        if (topHitArea.contains(x, y)) {
            if (scrolling
                    && dragging
                    && scrollOffset > 0) {
                // An arrow tap steps one font height and is clamped to 0..maxScroll.
                scrollOffset -= GameScreen.font.getHeight();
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
                scrollOffset += GameScreen.font.getHeight();
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            }
            return;
        }

        if (contains(x, y)) {
            // Marks a press inside the panel so update stops coasting for as long as the pointer
            // is held.
            GameScreen.pointerHeld = true;
        }
    }

    /**
     * The bounds are strict, so a point on the panel edge is outside. slideX is not applied.
     */
    public static boolean contains(int px, int py) {
        return px > originX
                && px < originX + viewWidth
                && py > originY
                && py < originY + viewHeight;
    }
}
