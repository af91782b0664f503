package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.AppHost;
import sk.minotra.GameEngine;
import sk.minotra.GameSettings;
import sk.minotra.MusicTracks;
import sk.minotra.Resources;
import sk.minotra.util.Backdrop;
import sk.minotra.util.Font;
import sk.minotra.util.RandomUtil;
import sk.minotra.util.Rect;
import sk.minotra.util.TextWrapper;

public final class GameScreen implements Scene {
    private GameEngine engine;

    private boolean dragging = false;

    // Залить экран белым при следующей отрисовке
    private boolean needsClear = false;

    // Идёт загрузка или пересчёт раскладки, обновление пропускается
    private boolean loading = false;

    // Флаг окончания игры
    private boolean gameOver = false;

    // Черепашка упала на землю
    private boolean finished = false;

    // Идентификатор текущего экрана
    private int screenId;

    // Идентификатор подэкрана
    private int subScreen;

    // Индекс нажатой кнопки
    private int selectedItem;

    // Количество кнопок в текущем меню
    private int itemCount;

    // Вертикальный отступ между кнопками меню
    private int spacing;

    // Направление колебания (-1/1)
    private int bobDirection;

    // Текущее смещение колебания
    private int bobOffset;

    // Шаг колебания
    private int bobAmplitude;

    // Счетчик тиков для колебания
    private int bobTimer = 0;

    // Задержка в тиках после засчитанного прохода препятствия
    private int cooldown = 0;

    // Текст обратного отсчёта перед стартом
    private String scoreText;

    // Таймер отсчета перед стартом гонки
    private int countdown;
    // Текущий счет (количество пройденных препятствий)
    private int score;
    private int displayedScore;
    // Индекс выбранной черепашки (0..5)
    private int laneIndex;
    // Мощность прыжка
    private int jumpPower;
    // Индекс текущего кадра анимации
    private int frameIndex;
    // Счетчик тиков для анимации
    private int animTick = 0;
    // Шаг горизонтальной прокрутки
    private int scrollStep;
    // Текущая вертикальная скорость
    private int velocity;
    // Скорость роста остатка гравитации
    private int gravity;
    // Делитель накопленной гравитации
    private int gravityStep;

    private int velocityRemainder;

    // Конечная позиция баннера по Y
    private int topMargin;
    // Текущая позиция баннера по Y
    private int bannerY;
    // Счетчик отскоков баннера
    private int bounceCount = 0;
    // Текущая скорость анимации баннера
    private int bannerSpeed = 0;
    // Направление анимации баннера (вверх/вниз)
    private int bannerDir = 1;
    // Координаты плиток фона по X
    private int[] scrollX;
    // Начальная координата спавна препятствий
    private int spawnX;
    // Базовая вертикальная позиция препятствий
    private int baseY;
    // Горизонтальное расстояние между препятствиями
    private int obstacleSpacing;
    // Вертикальный допуск зоны прохождения между препятствиями
    private int gapHeight;
    // Максимальный диапазон случайного смещения проёма
    private int gapRange;
    // Текущее смещение черепашки для анимации "парения"
    private int swayOffset;
    // Направление анимации "парения" (1 - вниз, -1 - вверх)
    private int swayDir;
    // Скорость анимации "парения"
    private int swaySpeed;
    // Накопитель для swayOffset
    private int swayRemainder;
    // Делитель накопителя swayRemainder
    private int swayPeriod;
    // Амплитуда "парения"
    private int swayAmplitude;

    private int[] obstacleX = new int[5];
    private int[] obstacleY = new int[5];

    // Текущая тема фона (0 день, 1 ночь)
    private int theme = 0;
    // Индекс последней темы (для случайного выбора)
    private int lastTheme = -1;
    // Сколько раз подряд выпала одна и та же тема
    private int themeStreak = 0;

    // Зона для проверки столкновений
    private Rect[] obstacleHitRects = new Rect[4];
    // Зона для проверки столкновений
    private Rect[] hitZones = new Rect[2];
    // Ширина ячейки выбора черепашки
    private int hitWidth;
    // Высота ячейки выбора черепашки
    private int hitHeight;
    // Ширина панели выбора черепашки
    private int menuWidth;
    // Высота панели выбора черепашки
    private int menuHeight;
    // Центр панели выбора черепашки по Y
    private int menuY;

    private int labelY;
    private int menuHalfWidth;
    private Rect[] levelButtons = new Rect[6];
    // Индекс выбранного языка
    private int selectedLevel;
    private int rowHeight;
    private int bestLevelIndex;
    private int bestScore;
    // Этап анимации экрана результатов
    private int stage = 0;
    // Счетчик для анимации экрана результатов
    private int stageTimer = 0;

    private int titleY;
    private int titleWidth;
    private int titleHeight;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    // Текущая скорость прокрутки текста (пиксели в тик)
    private int scrollVelocity = 0;
    // Текущая позиция прокрутки по Y (пиксели)
    private int scrollPos = 0;
    // Максимальная позиция прокрутки по Y (пиксели)
    private int scrollMax = 0;
    // Количество строк текущего текста
    private int lineCount = 1;

    // Игра приостановлена
    private boolean paused = false;

    private Sprite[] ballSprites;

    private Image logoImage;
    private Image bannerImage;
    private Image bannerTile;
    private Image cornerImage;
    private Image bottomImage;
    private Image cornerBigImage;
    private Image cornerSmallImage;
    private Image cornerAImage;
    // Изображение препятствий и дня и ночи
    private Image[] pillarBody = new Image[2];
    private Image[] pillarBottomCap = new Image[2];
    private Image[] pillarTop = new Image[2];
    private Image[] pillarBottom = new Image[2];
    private Image[] medals = new Image[4];

    private Sprite menuSprite;
    private Sprite panelSprite;
    private Sprite frameSprite;
    private Sprite markerSprite;
    private Sprite arrowSprite;

    // Два типа фона ночь и день: тёмный фон и светлый
    private Sprite[] bgSprites;

    private Rect ballRect;
    private Rect exitButton;
    private Rect titleRect;
    private Rect panelRect;
    private Rect[] menuItems;
    private Rect[] subMenuRects;
    private Rect[] scrollButtons = new Rect[2];
    private Rect[] levelRects = new Rect[6];

    private Font menuFont;
    private Font buttonFont;
    private Font hudFont;
    private Font scoreFont;

    private TextWrapper textWrapper;

    private String titleText;
    private String footerText;
    private String scoreLabel;

    private String[] menuLabels = new String[4];
    private String[] infoLines = new String[3];

    private int splashTimer;
    private static String[] localeCodes = {
            "en",
            "de",
            "fr",
            "it",
            "es",
            "br"
    };

    private static final int[] menuOrder = {5, 4, 1, 0, 3, 2};
    private int[] backgroundColors = new int[] {
            0x67BEF1,
            0x6A76DB
    };
    private byte[] frameOrder = new byte[] {0, 1, 2, 3, 4, 5};
    private int[] scoreThresholds = new int[] {10, 20, 30};

    public GameScreen(GameEngine engine) {
        this.engine = engine;
    }

    public final void update(long timeMillis) {
        if (engine.isPaused())
            return;

        if (paused)
            return;

        if (!loading) {
            switch (screenId) {
                case 0:
                    switch (subScreen) {
                        case 0:
                            loading = true;
                            Resources.loadFonts(new int[] {
                                    0,
                                    1,
                                    2,
                                    3
                            });
                            menuFont = Resources.fonts[0];
                            buttonFont = Resources.fonts[1];
                            hudFont = Resources.fonts[2];
                            scoreFont = Resources.fonts[3];
                            Resources.loadImages(new int[] {
                                    1,
                                    2,
                                    3,
                                    4,
                                    5,
                                    6,
                                    7,
                                    8,
                                    11,
                                    12,
                                    13,
                                    14,
                                    15,
                                    16,
                                    17,
                                    18,
                                    19,
                                    20,
                                    21,
                                    22
                            });
                            logoImage = Resources.images[1];

                            bannerImage = Resources.images[2];
                            bannerTile = Resources.images[3];

                            cornerImage = Resources.images[4];

                            // Нижняя левая кнопка
                            bottomImage = Resources.images[5];

                            cornerBigImage = Resources.images[6];
                            cornerSmallImage = Resources.images[7];
                            cornerAImage = Resources.images[8];

                            // Где [0] день, [1] ночь
                            pillarBody[0] = Resources.images[11];
                            pillarBody[1] = Resources.images[15];
                            pillarBottomCap[0] = Resources.images[12];
                            pillarBottomCap[1] = Resources.images[16];
                            pillarTop[0] = Resources.images[13];
                            pillarTop[1] = Resources.images[17];
                            pillarBottom[0] = Resources.images[14];
                            pillarBottom[1] = Resources.images[18];

                            // Медали
                            medals[0] = Resources.images[19];
                            medals[1] = Resources.images[20];
                            medals[2] = Resources.images[21];
                            medals[3] = Resources.images[22];

                            // 2..7 - черепашки разных цветов
                            Resources.loadSprites(new int[] {
                                    0, 1, 2, 3,
                                            4, 5, 6,
                                            7, 8, 9,
                                            10, 11, 12
                            });
                            Sprite turtleSprites[] = new Sprite[] {
                                    Resources.sprites[2],
                                    Resources.sprites[3],
                                    Resources.sprites[4],
                                    Resources.sprites[5],
                                    Resources.sprites[6],
                                    Resources.sprites[7]
                            };
                            menuSprite = Resources.sprites[0];
                            panelSprite = Resources.sprites[1];
                            ballSprites = new Sprite[] {
                                    turtleSprites[frameOrder[0]],
                                    turtleSprites[frameOrder[1]],
                                    turtleSprites[frameOrder[2]],
                                    turtleSprites[frameOrder[3]],
                                    turtleSprites[frameOrder[4]],
                                    turtleSprites[frameOrder[5]]
                            };

                            frameSprite = Resources.sprites[8];

                            markerSprite = Resources.sprites[9];
                            arrowSprite = Resources.sprites[10];
                            // Ландшафт: 0 - день, 1 - ночь
                            bgSprites = new Sprite[] {Resources.sprites[11], Resources.sprites[12]};
                            Backdrop.init();
                            setState(0, 1);
                            loading = false;
                            break;
                        case 1:
                            loading = true;
                            selectedLevel = 0;
                            int margin = (GameEngine.width - menuSprite.getWidth() * 2) / 3;
                            int menuGap = (GameEngine.height - bottomImage.getHeight() - menuSprite.getHeight() * 3) / 4;
                            int idx = 0;
                            for (int i = 0; i < 3; i++) {
                                int y = menuGap + i * (menuSprite.getHeight() + menuGap);
                                levelButtons[idx] = new Rect(margin, y, menuSprite.getWidth(), menuSprite.getHeight());
                                levelButtons[idx + 1] = new Rect(margin * 2 + menuSprite.getWidth(), y, menuSprite.getWidth(), menuSprite.getHeight());
                                idx += 2;
                            }
                            int dialogHeight = buttonFont.getHeight() + (buttonFont.getHeight() >> 1);
                            int dialogWidth = GameEngine.width - (GameEngine.width >> 2);
                            panelRect = new Rect((GameEngine.width >> 1) - (dialogWidth >> 1), (GameEngine.height >> 1) - (dialogHeight >> 1), dialogWidth, dialogHeight);
                            bobDirection = 1;
                            bobOffset = 0;
                            bobAmplitude = GameEngine.width / 120;
                            if (GameEngine.width > GameEngine.height)
                                bobAmplitude = GameEngine.height / 160;
                            setState(0, 2);
                            loading = false;
                            break;
                        case 2:
                            if (splashTimer > 0)
                                splashTimer = (int)((long)splashTimer - timeMillis);
                            else
                                setState(0, 3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (subScreen) {
                        case 1:
                            updateScroll();
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (subScreen) {
                        case 0:
                            // Покачивание черепашки во время отсчёта
                            swayRemainder += swaySpeed;
                            if (swayRemainder >= swayPeriod) {
                                if (swayDir > 0) {
                                    swayOffset += swayRemainder / swayPeriod;
                                    swayRemainder -= (swayRemainder / swayPeriod) * swayPeriod;
                                    if (swayOffset >= swayAmplitude) {
                                        if (swayOffset > swayAmplitude) swayOffset = swayAmplitude;
                                        swayDir = -1;
                                    }
                                } else {
                                    swayOffset -= swayRemainder / swayPeriod;
                                    swayRemainder -= (swayRemainder / swayPeriod) * swayPeriod;
                                    if (swayOffset <= -swayAmplitude) {
                                        if (swayOffset < -swayAmplitude) swayOffset = -swayAmplitude;
                                        swayDir = 1;
                                    }
                                }
                            }
                            advanceAnimation();
                            if (countdown > 0) {
                                countdown = (int)(countdown - timeMillis);
                                if (countdown <= 0) {
                                    countdown = 0;
                                    setState(2, 1);
                                }
                                updateScoreText();
                            }
                            break;
                        case 1:
                            if ((!gameOver) && (!finished)) {
                                int turtleLegWidth = ballSprites[laneIndex].getHeight();
                                int collisionMargin = turtleLegWidth / 26;
                                outer:
                                for (int i = 0; i < obstacleX.length; i++) {
                                    if ((obstacleX[i] + (pillarBottom[0].getWidth() >> 1) <= 0) ||
                                            (obstacleX[i] - (pillarBottom[0].getWidth() >> 1) >= GameEngine.width - (GameEngine.width >> 2)))
                                        continue;

                                    // Прямоугольники препятствий
                                    int[] xs = new int[] {
                                            obstacleX[i] - (pillarTop[0].getWidth() >> 1),
                                            obstacleX[i] - (pillarBody[0].getWidth() >> 1)
                                    };

                                    int[] ys = new int[] {
                                            obstacleY[i] - (gapHeight >> 1),
                                            obstacleY[i] - (gapHeight >> 1) - pillarTop[0].getHeight(),
                                            obstacleY[i] + (gapHeight >> 1),
                                            obstacleY[i] + (gapHeight >> 1) + pillarBottom[0].getHeight()
                                    };

                                    // Верхняя крышка препятствия (top)
                                    obstacleHitRects[0] = new Rect(xs[0], ys[1], pillarTop[0].getWidth(),
                                            pillarTop[0].getHeight());

                                    // Нижняя крышка препятствия (bottom)
                                    obstacleHitRects[1] = new Rect(xs[0], ys[2], pillarTop[0].getWidth(),
                                            pillarTop[0].getHeight());

                                    // Столб над верхней крышкой
                                    obstacleHitRects[2] = new Rect(xs[1], -ballRect.height, pillarBody[0].getWidth(),
                                            ys[1] + ballRect.height );

                                    // Столб под нижней крышкой
                                    obstacleHitRects[3] = new Rect(xs[1], ys[3], pillarBody[0].getWidth(),
                                            GameEngine.height - ys[3]);

                                    // Вертикальная полоса по центру черепашки
                                    hitZones[0] = new Rect(ballRect.getCenterX() - (ballRect.width / 6),
                                            ballRect.y + collisionMargin, ballRect.width / 3,
                                            ballRect.height - collisionMargin * 2);

                                    // Горизонтальная полоса по центру черепашки
                                    hitZones[1] = new Rect(ballRect.x + collisionMargin,
                                            ballRect.getCenterY() - (ballRect.height / 6),
                                            ballRect.width - collisionMargin * 2,
                                            (ballRect.height / 3));

                                    // Пересечение прямоугольников
                                    for (int r = 0; r < obstacleHitRects.length; r++) {
                                        for (int z = 0; z < hitZones.length; z++) {
                                            Rect tr = hitZones[z];
                                            Rect orc = obstacleHitRects[r];
                                            boolean collision = (orc == null ? false : tr.getBottom() > orc.y ? (tr.y < orc.getBottom() ? (tr.getRight() > orc.x ? (tr.x < orc.getRight() ? true : false) : false) : false) : false);
                                            if (collision) {
                                                if (velocity < 0) velocity = 0;
                                                velocityRemainder = 0;
                                                needsClear = true;
                                                setGameOver();
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }

                            if (ballRect.y < (-ballRect.height))
                                ballRect.y = (-ballRect.height);

                            velocityRemainder = velocityRemainder + gravity;
                            if (velocityRemainder >= gravityStep) {
                                velocity = velocity + velocityRemainder / gravityStep;
                                velocityRemainder = velocityRemainder - (velocityRemainder / gravityStep) * gravityStep;
                                if (velocity > ballRect.height) {
                                    velocity = ballRect.height;
                                }
                            }

                            if (ballRect.getBottom() < GameEngine.height) {
                                ballRect.y = ballRect.y + velocity;
                                if (ballRect.getBottom() > GameEngine.height) {
                                    ballRect.y = GameEngine.height - ballRect.height;
                                }
                                if (ballRect.getBottom() == GameEngine.height) {
                                    finished = true;
                                    if (!gameOver) needsClear = true;
                                }
                            } else {
                                if ((velocity >> 3) >= 1) {
                                    ballRect.y = ballRect.y + (velocity >> 3);
                                } else {
                                    ballRect.y = ballRect.y + 1;
                                }
                            }

                            if ((ballRect.y - (ballRect.height >> 3)) > GameEngine.height) {
                                setGameOver();
                                setState(2, 2);
                            }

                            advanceAnimation();

                            if ((!gameOver) && (!finished) == true) {
                                for (int i = 0, l = scrollX.length; i < l; i++) {
                                    if (scrollStep >= 2) {
                                        scrollX[i] = scrollX[i] - (scrollStep >> 1);
                                    } else {
                                        scrollX[i]--;
                                    }
                                    if ((scrollX[i] + bgSprites[theme].getWidth()) < 0) {
                                        scrollX[i] = scrollX[i] + bgSprites[theme].getWidth() * l;
                                    }
                                }
                            }

                            if ((!gameOver) && (!finished) == true) {
                                for (int i = 0, l = 5; i < l; i++) {
                                    obstacleX[i] -= scrollStep;
                                    if (obstacleX[i] + (pillarBottom[0].getWidth() >> 1) < 0) {
                                        obstacleX[i] += obstacleSpacing * 5;
                                        obstacleY[i] = randomObstacleY();
                                    }
                                }
                            }

                            // Засчитываем проход, если черепашка вошла в проём препятствия
                            if ((!gameOver) && (!finished) == true) {
                                if (cooldown > 0) cooldown--;
                                if (cooldown <= 0) {
                                    for (int i = 0, l = 5; i < l; i++) {
                                        if (((obstacleX[i] + (pillarBottom[0].getWidth() >> 1)) > 0) &&
                                                ((obstacleX[i] - (pillarBottom[0].getWidth() >> 1)) < (GameEngine.width - (GameEngine.width >> 2))) == true) {
                                            int minI = obstacleX[i] - (pillarTop[0].getWidth() >> 1);
                                            int[] yrec = new int[] {
                                                    (obstacleY[i] - (gapHeight >> 1)),
                                                    (obstacleY[i] + (gapHeight >> 1))
                                            };
                                            // Правый край черепашки только что пересёк левый край препятствия
                                            if ((ballRect.getRight() > minI) && (ballRect.getRight() < (minI + (scrollStep << 2))) == true) {
                                                // Черепашка целиком внутри проёма
                                                if (ballRect.y >= yrec[0] && ballRect.getBottom() <= yrec[1]) {
                                                    score++;
                                                    cooldown = 20;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (gameOver && stage < 5) {
                                if (stage == 2) {
                                    // Анимация подсчёта очков и обновления рекорда
                                    if (displayedScore != score) {
                                        stageTimer += timeMillis;
                                        if (stageTimer >= 500L) {
                                            int step = score >> 3;
                                            if (step < 1) step = 1;
                                            displayedScore += step;
                                            if (displayedScore >= score) {
                                                displayedScore = score;
                                                stageTimer = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (bestScore != GameSettings.bestScore) {
                                        stageTimer += timeMillis;
                                        if (stageTimer >= 500L) {
                                            stageTimer = 0;
                                            bestScore = GameSettings.bestScore;
                                            bestLevelIndex = GameSettings.bestMedal;
                                        }
                                        break;
                                    }
                                }
                                stageTimer += timeMillis;
                                if (stageTimer >= 500L) {
                                    stageTimer = 0;
                                    stage++;
                                }
                            }
                            break;
                        case 3:
                            bobTimer++;
                            if (bobTimer > 1) {
                                bobTimer = 0;
                                if (bobDirection > 0) {
                                    bobOffset += bobAmplitude;
                                    if (bobOffset >= bobAmplitude * 2) bobDirection = -1;
                                } else {
                                    bobOffset -= bobAmplitude;
                                    if (bobOffset <= -(bobAmplitude * 2)) bobDirection = 1;
                                }
                            }
                            break;
                        case 4:
                            updateScroll();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (screenId != 0) {
                if (!loading) {
                    if ((bannerY != topMargin) || (bannerSpeed != 0)) {
                        if (bannerDir > 0) {
                            bannerSpeed = bannerSpeed + 2;
                            bannerY = bannerY + bannerSpeed;
                            if (bannerY >= topMargin) {
                                int halfBannerWidth;
                                int effectWidth;
                                int k = 0x606060;
                                halfBannerWidth = bannerImage.getWidth() - (bannerImage.getWidth() >> 2);
                                int pivotX = (GameEngine.width >> 1) - (halfBannerWidth >> 1);
                                effectWidth = 2;
                                if (GameEngine.width >= 480 && GameEngine.height >= 640) {
                                    effectWidth = 8;
                                } else if (GameEngine.width >= 240 && GameEngine.height >= 320) {
                                    effectWidth = 4;
                                }
                                int pivotY = topMargin + bannerImage.getHeight() - (effectWidth >> 1);
                                int swayOffset = -effectWidth + (bounceCount * effectWidth >> 3);
                                int count = 10 - (bounceCount * 10 >> 3);
                                // Частицы при ударе баннера
                                for (int i = 0; i <= count; i++) {
                                    int life = (effectWidth >> 1) + RandomUtil.nextInt(effectWidth >> 1);
                                    int size = 8 + RandomUtil.nextInt(4);

                                    int vX = -((effectWidth << 3) + RandomUtil.nextInt(effectWidth << 2));
                                    int vY = -((effectWidth << 1) + RandomUtil.nextInt(effectWidth << 2));
                                    int fade = size - (bounceCount * size >> 3);
                                    vX = vX - (bounceCount * vX >> 2);
                                    vY = vY - (bounceCount * vY >> 2);
                                    Backdrop.spawn(pivotX, pivotY, vX, vY, 0, swayOffset, life, k, fade);
                                    Backdrop.spawn(pivotX + halfBannerWidth, pivotY, -vX,
                                            vY, 0, swayOffset, life, k, fade);
                                }
                                bannerY = topMargin;
                                bounceCount = bounceCount + 1;
                                if (bounceCount > 2) {
                                    bannerSpeed = 0;
                                } else {
                                    bannerSpeed = bannerSpeed - 4;
                                    bannerDir = -1;
                                }
                            }
                        } else {
                            bannerSpeed = bannerSpeed - 5;
                            if (bannerSpeed <= 0) {
                                bannerSpeed = 0;
                            }
                            bannerY = bannerY - bannerSpeed;
                            if (bannerSpeed == 0) {
                                bannerDir = 1;
                            }
                        }
                    }
                }
                Backdrop.update();
            }
            ((Canvas)engine).repaint();
        }
    }

    private void setGameOver() {
        if (!gameOver) {
            gameOver = true;
        }
    }

    private void advanceAnimation() {
        int frameLimit;
        if (animTick < 3) {
            animTick = animTick + 1;
            if (animTick >= 3) {
                animTick = 0;
                frameLimit = ballSprites[laneIndex].getFrameSequenceLength();
                frameIndex = (frameIndex + 1) % frameLimit;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (paused) {
            drawBackground(graphics);
            drawMenuItems(graphics);
            drawBottom(graphics);
            return;
        }
        switch(screenId) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameEngine.width, GameEngine.height);
                switch(subScreen) {
                    case 2:
                        graphics.drawImage(logoImage,
                                (GameEngine.width >> 1) - (logoImage.getWidth() >> 1),
                                (GameEngine.height >> 1) - (logoImage.getHeight() >> 1),
                                20);
                        break;
                    case 3:
                        for (int i = 0; i < 6; i++) {
                            menuSprite.setFrame(menuOrder[i]);
                            menuSprite.setPosition(levelButtons[i].x, levelButtons[i].y);
                            menuSprite.paint(graphics);
                        }
                        break;
                    case 4:
                        drawMenuItems(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                drawBackground(graphics);
                switch(subScreen) {
                    case 0:
                        drawBanner(graphics);
                        for (int i = 0; i < itemCount; i++) {
                            String label = menuLabels[i];
                            if (screenId == 1 && subScreen == 0 && i == 2) {
                                label = label + " " + (GameSettings.soundEnabled ? infoLines[0] : infoLines[1]);
                            }
                            drawLabel(graphics, menuItems[i], label, false);
                        }
                        break;
                    case 1:
                        drawLevelList(graphics);
                        break;
                    case 2:
                        drawButton(graphics, titleRect, titleText);
                        drawFramed(graphics, panelSprite, GameEngine.width >> 1, titleY, titleWidth, titleHeight);
                        int totalContent = logoImage.getHeight()
                                + (menuFont.getHeight() << 1)
                                + (menuFont.getHeight() >> 1);
                        int startY = titleY - (totalContent >> 1);
                        graphics.drawImage(logoImage, (GameEngine.width >> 1) - (logoImage.getWidth() >> 1), startY, 20);
                        startY += logoImage.getHeight() + (menuFont.getHeight() >> 1);
                        menuFont.drawChars(graphics, infoLines[0].toCharArray(), ((GameEngine.width >> 1) - (menuFont.stringWidth(infoLines[0].toCharArray()) >> 1)), startY, 20);
                        startY += menuFont.getHeight();
                        menuFont.drawChars(graphics, infoLines[1].toCharArray(), ((GameEngine.width >> 1) - (menuFont.stringWidth(infoLines[1].toCharArray()) >> 1)), startY, 20);
                        break;
                    case 3:
                        drawBanner(graphics);
                        drawMenuItems(graphics);
                        break;
                    case 4:
                        drawLevelButtons(graphics);
                        drawExitButton(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                drawBackground(graphics);
                if (subScreen == 0 || subScreen == 1 || subScreen == 2) {
                    drawObstacles(graphics);
                }
                if (subScreen == 0 || subScreen == 1 || subScreen == 2) {
                    int swayOffset = 0;
                    if (subScreen == 0) swayOffset = this.swayOffset;
                    ballSprites[laneIndex].setFrame(frameIndex);
                    ballSprites[laneIndex].setPosition(ballRect.x, ballRect.y + swayOffset);
                    ballSprites[laneIndex].paint(graphics);
                }
                switch(subScreen) {
                    case 0:
                        hudFont.drawChars(graphics, scoreText.toCharArray(),
                                (GameEngine.width >> 1) - (hudFont.stringWidth(scoreText.toCharArray()) >> 1),
                                (GameEngine.height >> 1) - hudFont.getHeight(), 20);
                        drawBestScore(graphics);
                        break;
                    case 1:
                        drawBestScore(graphics);
                        drawScore(graphics);
                        break;
                    case 2:
                        if (stage <= 0) {
                            drawBestScore(graphics);
                            drawScore(graphics);
                        }
                        if (stage > 0) {
                            if (gameOver) {
                                drawButton(graphics, titleRect, titleText);
                            }
                        }
                        if (stage > 1) {
                            drawResults(graphics);
                        }
                        if (stage > 2) {
                            drawExitButton(graphics);
                        }
                        break;
                    case 3:
                        drawBanner(graphics);
                        drawInfoLines(graphics);
                        break;
                    case 4:
                        drawLevelList(graphics);
                        break;
                    case 5:
                        drawBanner(graphics);
                        drawMenuItems(graphics);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch(screenId) {
            case 0:
                switch(subScreen) {
                    case 4:
                        drawBottom(graphics);
                        drawCorners(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch(subScreen) {
                    case 0:
                    case 4:
                        drawCorners(graphics);
                        break;
                    case 1:
                    case 2:
                        drawCorners(graphics);
                        break;
                    case 3:
                        drawBottom(graphics);
                        drawCorners(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(subScreen) {
                    case 0:
                    case 4:
                        drawCorners(graphics);
                        break;
                    case 1:
                    case 3:
                        drawCorners(graphics);
                        break;
                    case 2:
                        if (stage > 2) {
                            drawCorners(graphics);
                        }
                        break;
                    case 5:
                        drawBottom(graphics);
                        drawCorners(graphics);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (needsClear) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameEngine.width, GameEngine.height);
            needsClear = false;
        }
    }

    private void drawBottom(Graphics graphics) {
        graphics.drawImage(bottomImage, 0, GameEngine.height - bottomImage.getHeight(), 20);
    }
    private void drawCorners(Graphics graphics) {
        int x, y;
        switch (screenId) {
            case 0:
                x = GameEngine.width - cornerBigImage.getWidth();
                y = GameEngine.height - cornerBigImage.getHeight();
                graphics.drawImage(cornerBigImage, x, y, 20);
                return;
            case 1:
                if (subScreen == 0) {
                    x = GameEngine.width - cornerAImage.getWidth();
                    y = GameEngine.height - cornerAImage.getHeight();
                    graphics.drawImage(cornerAImage, x, y, 20);
                    return;
                }
                if (subScreen == 3) {
                    x = GameEngine.width - cornerBigImage.getWidth();
                    y = GameEngine.height - cornerBigImage.getHeight();
                    graphics.drawImage(cornerBigImage, x, y, 20);
                    return;
                }
                x = GameEngine.width - cornerSmallImage.getWidth();
                y = GameEngine.height - cornerSmallImage.getHeight();
                graphics.drawImage(cornerSmallImage, x, y, 20);
                return;
            case 2:
                if (subScreen == 1 || subScreen == 0) {
                	x = GameEngine.width - cornerImage.getWidth();
                	y = GameEngine.height - cornerImage.getHeight();
                	graphics.drawImage(cornerImage, x, y, 20);
                	return;
                }
                if (subScreen == 5) {
                	x = GameEngine.width - cornerBigImage.getWidth();
                	y = GameEngine.height - cornerBigImage.getHeight();
                	graphics.drawImage(cornerBigImage, x, y, 20);
                	return;
                }
                x = GameEngine.width - cornerSmallImage.getWidth();
                y = GameEngine.height - cornerSmallImage.getHeight();
                graphics.drawImage(cornerSmallImage, x, y, 20);
        }
    }

    private void drawMenuItems(Graphics graphics) {
        int centerY;
        if (screenId == 0) {
            centerY = GameEngine.height >> 1;
        } else {
            int contentHeight = GameEngine.height - bottomImage.getHeight() - topMargin - bannerImage.getHeight();
            centerY = topMargin + bannerImage.getHeight() + (contentHeight >> 1);
        }
        drawFramed(graphics, frameSprite, panelRect.getCenterX(), centerY, panelRect.width, panelRect.height);
        int totalHeight = buttonFont.getHeight() * lineCount;
        int firstLine = centerY - (totalHeight >> 1);
        if (GameEngine.height >= 640 && GameEngine.width >= 480) {
            firstLine -= 4;
        } else if (GameEngine.height >= 320) {
            firstLine -= 2;
        } else {
            firstLine--;
        }
        for (int i = 0; i < lineCount; i++) {
            buttonFont.drawChars(graphics, textWrapper.getLine(i).toCharArray(), panelRect.getCenterX(), firstLine, 17);
            firstLine += buttonFont.getHeight();
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColors[theme]);
        graphics.fillRect(0, 0, GameEngine.width, GameEngine.height);
        bgSprites[theme].setFrame(0);
        for (int i = 0; i < scrollX.length; i++) {
            if (theme == 0) {
                bgSprites[theme].setTransform(0);
            } else {
                if (i % 2 == 0) {
                    bgSprites[theme].setTransform(0);
                } else {
                    bgSprites[theme].setTransform(2);
                }
            }
            bgSprites[theme].setPosition(scrollX[i], GameEngine.height - bgSprites[theme].getHeight());
            bgSprites[theme].paint(graphics);
        }
    }

    private void drawBanner(Graphics graphics) {
        Backdrop.paint(graphics);
        if (topMargin > 0) {
            int tiles = topMargin / bannerTile.getHeight() + 1;
            for (int i = 0; i < tiles; i++) {
                graphics.drawImage(bannerTile, (GameEngine.width >> 1) - (bannerTile.getWidth() >> 1), bannerY - (i + 1) * bannerTile.getHeight(), 20);
            }
        }
        graphics.drawImage(bannerImage, (GameEngine.width >> 1) - (bannerImage.getWidth() >> 1), bannerY, 20);
    }

    private void drawInfoLines(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            String label = menuLabels[i];
            if (screenId == 2 && subScreen == 3 && i == 0) {
                label = label + " " + (GameSettings.soundEnabled ? infoLines[0] : infoLines[1]);
            }
            drawLabel(graphics, subMenuRects[i], label, false);
        }
    }

    private void drawLabel(Graphics graphics, Rect rect, String text, boolean selected) {
        drawFramed(graphics, frameSprite, rect.getCenterX(), rect.getCenterY(), rect.width, rect.height);
        int verticalOffset = 1;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) verticalOffset = 4;
        else if (GameEngine.height >= 320) verticalOffset = 2;
        buttonFont.drawChars(graphics, text.toCharArray(), rect.getCenterX() - (buttonFont.stringWidth(text.toCharArray()) >> 1), rect.getCenterY() - (buttonFont.getHeight() >> 1) - verticalOffset, 20);
    }

    private void drawLevelList(Graphics graphics) {
        drawButton(graphics, titleRect, titleText);
        drawFramed(graphics, panelSprite, GameEngine.width >> 1, panelY, panelWidth, panelHeight);
        if (!loading) {
            int listTop = panelY - (panelHeight >> 1) + arrowSprite.getHeight() * 3;
            int listBottom = panelY + (panelHeight >> 1) - arrowSprite.getHeight() * 3;
            if (scrollPos > 0) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(scrollButtons[0].x, scrollButtons[0].y);
                arrowSprite.paint(graphics);
            }
            if (scrollPos < scrollMax) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(scrollButtons[1].x, scrollButtons[1].y);
                arrowSprite.paint(graphics);
            }
            graphics.setClip(0, listTop, GameEngine.width, listBottom - listTop);
            for (int i = 0; i < lineCount; i++) {
                int textY = listTop + i * menuFont.getHeight() - scrollPos;
                if (textY > panelY - (panelHeight >> 1) && textY + menuFont.getHeight() < panelY + (panelHeight >> 1)) {
                    menuFont.drawChars(graphics, textWrapper.getLine(i).toCharArray(), GameEngine.width >> 1, textY, 17);
                }
            }
            graphics.setClip(0, 0, GameEngine.width, GameEngine.height);
        }
    }

    private void updateScroll() {
        if (scrollVelocity < 0) {
            if (scrollPos > 0) {
                scrollPos = scrollPos + scrollVelocity;
                if (scrollPos <= 0) {
                    scrollPos = 0;
                    scrollVelocity = 0;
                } else if (!dragging) {
                    scrollVelocity = scrollVelocity + (GameEngine.height >> 6);
                    if (scrollVelocity > 0) {
                        scrollVelocity = 0;
                    }
                } else {
                    scrollVelocity = 0;
                }
            } else {
                scrollVelocity = 0;
            }
        }
        if (scrollVelocity > 0) {
            if (scrollPos < scrollMax) {
                scrollPos = scrollPos + scrollVelocity;
                if (scrollPos >= scrollMax) {
                    scrollPos = scrollMax;
                } else if (!dragging) {
                    scrollVelocity = scrollVelocity - (GameEngine.height >> 6);
                    if (scrollVelocity >= 0) return;
                }
            }
            scrollVelocity = 0;
        }
    }

    private boolean isInPanel(int x, int y) {
        if (x <= (GameEngine.width >> 1) - (panelWidth >> 1) || x >= (GameEngine.width >> 1) + (panelWidth >> 1)) return false;
        return y > panelY - (panelHeight >> 1) && y < panelY + (panelHeight >> 1);
    }

    private void drawObstacles(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            int topY = obstacleY[i] - (gapHeight >> 1) - pillarTop[theme].getHeight();
            int repeats = topY / pillarBody[theme].getHeight() + 1;
            for (int j = 0; j < repeats; j++) {
                graphics.drawImage(
                        pillarBody[theme],
                        obstacleX[i] - (pillarBody[theme].getWidth() >> 1),
                        topY - (j + 1) * pillarBody[theme].getHeight(),
                        20
                );
            }
            graphics.drawImage(
                    pillarTop[theme],
                    obstacleX[i] - (pillarTop[theme].getWidth() >> 1),
                    topY,
                    20
            );
            int bottomY = obstacleY[i] + (gapHeight >> 1) + pillarBottom[theme].getHeight();
            int bottomRepeats = (GameEngine.height - bottomY) / pillarBody[theme].getHeight() + 1;
            for (int j = 0; j < bottomRepeats; j++) {
                if (j == 0) {
                    graphics.drawImage(
                            pillarBottomCap[theme],
                            obstacleX[i] - (pillarBottomCap[theme].getWidth() >> 1),
                            bottomY + j * pillarBottomCap[theme].getHeight(),
                            20
                    );
                } else {
                    graphics.drawImage(
                            pillarBody[theme],
                            obstacleX[i] - (pillarBody[theme].getWidth() >> 1),
                            bottomY + j * pillarBody[theme].getHeight(),
                            20
                    );
                }
            }
            graphics.drawImage(
                    pillarBottom[theme],
                    obstacleX[i] - (pillarBottom[theme].getWidth() >> 1),
                    bottomY - pillarBottom[theme].getHeight(),
                    20
            );
        }
    }

    private void drawBestScore(Graphics graphics) {
        if (bestScore >= 0) {
            String label = scoreLabel + ": ";
            String value = bestScore + "";
            int x = GameEngine.width - menuFont.getCharWidth() - menuFont.stringWidth(label.toCharArray()) - hudFont.stringWidth(value.toCharArray());
            int y = hudFont.getHeight();
            if (theme == 0) {
                menuFont.drawChars(graphics, label.toCharArray(), x, y - (menuFont.getHeight() >> 1) - 1, 20);
            } else {
                buttonFont.drawChars(graphics, label.toCharArray(), x, y - (buttonFont.getHeight() >> 1) - 1, 20);
            }
            x = x + menuFont.stringWidth(label.toCharArray());
            hudFont.drawChars(graphics, value.toCharArray(), x, y - (hudFont.getHeight() >> 1), 20);
        }
    }

    private void drawScore(Graphics graphics) {
        if (score >= 0) {
            String scoreText = score + "";
            int totalWidth = scoreFont.stringWidth(scoreText.toCharArray());
            int x = (GameEngine.width >> 1) - (totalWidth >> 1);
            int y = (GameEngine.height >> 2) - (scoreFont.getHeight() >> 1);
            scoreFont.drawChars(graphics, scoreText.toCharArray(), x, y, 20);
        }
    }

    // Панель результатов: медаль слева, текущий счёт и рекорд справа
    private void drawResults(Graphics graphics) {
        drawFramed(graphics, panelSprite, GameEngine.width >> 1, labelY, menuHalfWidth, rowHeight);
        int leftX = (GameEngine.width >> 1) - (menuHalfWidth >> 2) + (panelSprite.getWidth() >> 2);
        int rightX = (GameEngine.width >> 1) + (menuHalfWidth >> 2) - (panelSprite.getWidth() >> 2);
        int medalBlock = menuFont.getHeight() + medals[bestLevelIndex].getHeight() + (menuFont.getHeight() >> 2);
        int scoreBlock = (menuFont.getHeight() << 1) + menuFont.getHeight() + (hudFont.getHeight() << 1);
        if (Resources.language.compareTo("es") == 0) {
            leftX -= menuFont.getCharWidth() >> 1;
            if (GameEngine.width >= 240 && GameEngine.height >= 320) {
                rightX -= menuFont.getCharWidth() >> 1;
            } else {
                rightX -= menuFont.getCharWidth();
            }
            medalBlock -= menuFont.getHeight() >> 3;
            scoreBlock += menuFont.getHeight() >> 2;
        } else if (Resources.language.compareTo("br") == 0) {
            leftX -= menuFont.getCharWidth() >> 1;
            if (GameEngine.width >= 240 && GameEngine.height >= 320) {
                rightX -= menuFont.getCharWidth() >> 2;
            } else {
                rightX -= menuFont.getCharWidth() >> 1;
            }
            medalBlock -= menuFont.getHeight() >> 3;
            scoreBlock += menuFont.getHeight() >> 2;
        }
        menuFont.drawChars(graphics, infoLines[0].toCharArray(), leftX - (menuFont.stringWidth(infoLines[0].toCharArray()) >> 1),
                labelY - (medalBlock >> 1), 20);
        graphics.drawImage(medals[bestLevelIndex], leftX - (medals[bestLevelIndex].getWidth() >> 1),
                labelY + (medalBlock >> 1) - medals[bestLevelIndex].getHeight(), 20);
        int y = labelY - (scoreBlock >> 1);
        menuFont.drawChars(graphics, infoLines[1].toCharArray(), rightX - (menuFont.stringWidth(infoLines[1].toCharArray()) >> 1), y, 20);
        y += menuFont.getHeight() + (menuFont.getHeight() >> 2);
        String scoreValue = displayedScore + "";
        hudFont.drawChars(graphics, scoreValue.toCharArray(), rightX - (hudFont.stringWidth(scoreValue.toCharArray()) >> 1), y, 20);
        y += hudFont.getHeight() + (menuFont.getHeight() >> 1);
        menuFont.drawChars(graphics, infoLines[2].toCharArray(), rightX - (menuFont.stringWidth(infoLines[2].toCharArray()) >> 1), y, 20);
        y += menuFont.getHeight() + (menuFont.getHeight() >> 2);
        String bestValue = bestScore + "";
        hudFont.drawChars(graphics, bestValue.toCharArray(), rightX - (hudFont.stringWidth(bestValue.toCharArray()) >> 1), y, 20);
    }

    private void drawLevelButtons(Graphics graphics) {
        drawFramed(graphics, panelSprite, GameEngine.width >> 1, menuY, menuWidth, menuHeight);
        for (int i = 0; i < 6; i++) {
            ballSprites[i].setFrame(0);
            ballSprites[i].setPosition(levelRects[i].x,
                    levelRects[i].getCenterY() - (ballRect.height >> 1));
            ballSprites[i].paint(graphics);
            if (i == laneIndex) {
                markerSprite.setFrame(1);
            } else {
                markerSprite.setFrame(0);
            }
            markerSprite.setPosition(levelRects[i].getRight() - markerSprite.getWidth(),
                    levelRects[i].getCenterY() - (markerSprite.getHeight() >> 1));
            markerSprite.paint(graphics);
        }
    }

    private void drawExitButton(Graphics graphics) {
        drawButton(graphics, exitButton, footerText);
    }

    private void drawButton(Graphics graphics, Rect rect, String text) {
        drawFramed(graphics, frameSprite, rect.getCenterX(), rect.getCenterY(), rect.width, rect.height);
        int verticalOffset = 1;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) verticalOffset = 4;
        else if (GameEngine.height >= 320) verticalOffset = 2;
        buttonFont.drawChars(graphics, text.toCharArray(), rect.getCenterX() - (buttonFont.stringWidth(text.toCharArray()) >> 1), rect.getCenterY() - (buttonFont.getHeight() >> 1) - verticalOffset, 20);
    }

    private boolean isBackHit(int x, int y) {
        if (x <= bottomImage.getWidth() + (bottomImage.getWidth() >> 2)) {
            return y >= GameEngine.height - bottomImage.getHeight() - (bottomImage.getHeight() >> 2);
        }
        return false;
    }

    private boolean isExitHit(int x, int y) {
        if (x >= GameEngine.width - bottomImage.getWidth() - (bottomImage.getWidth() >> 2)) {
            return y >= GameEngine.height - bottomImage.getHeight() - (bottomImage.getHeight() >> 2);
        }
        return false;
    }

    public final void pointerDragged(int x, int y) {
        if ((screenId == 1 && subScreen == 1) || (screenId == 2 && subScreen == 4)) {
            if (dragging) {
                if (!isInPanel(x, y)) {
                    dragging = false;
                }
                scrollVelocity = scrollVelocity + (GameEngine.lastPointerY - y);
                GameEngine.lastPointerY = y;
            }
        }
    }

    public final void pointerReleased() {
        if ((screenId == 1 && subScreen == 1) || (screenId == 2 && subScreen == 4)) {
            if (dragging) {
                dragging = false;
            }
        }
    }

    public final void reset() {
        GameSettings.load();
        screenId = 0;
        subScreen = 0;
    }

    public final void pause() {
        if (screenId != 0) {
            GameEngine.sound.stop();
            resetBanner();
            if (screenId == 2 && (subScreen == 0 || subScreen == 1)) {
                if (!gameOver && !finished) {
                    selectedItem = 0;
                    setState(2, 3);
                }
            }
            paused = true;
            titleText = Resources.texts[0].getText(19);
            wrapText(titleText);
        }
    }

    private void initGame() {
        loading = true;
        Resources.freeSprites(new int[] {0});
        menuSprite = null;
        System.gc();
        score = 0;
        displayedScore = 0;
        laneIndex = 0;
        ballRect = new Rect(GameEngine.width >> 2,
                (GameEngine.height >> 1) - ballSprites[0].getHeight(),
                ballSprites[0].getWidth(),
                ballSprites[0].getHeight());
        frameIndex = 0;
        jumpPower = (ballRect.height >> 1) - (ballRect.height >> 3);
        if (GameEngine.width >= 240 && GameEngine.height >= 320) {
            jumpPower++;
        }
        if (GameEngine.width >= 480 && GameEngine.height >= 640) {
            scrollStep = 8;
        } else if (GameEngine.width >= 240 && GameEngine.height >= 320) {
            scrollStep = 4;
        } else {
            scrollStep = 2;
        }
        velocity = 0;
        velocityRemainder = 0;
        gravityStep = 20;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) {
            gravity = 40;
        } else if (GameEngine.height >= 320) {
            gravity = 20;
        } else {
            gravity = 10;
        }
        int letterboxHeight;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) {
            letterboxHeight = GameEngine.height - 640 >> 1;
        } else if (GameEngine.height >= 320) {
            letterboxHeight = GameEngine.height - 320 >> 1;
        } else {
            letterboxHeight = GameEngine.height - 160 >> 1;
        }
        topMargin = letterboxHeight >> 1;
        resetBanner();
        spawnX = GameEngine.width + (GameEngine.width >> 1);
        if (GameEngine.width > GameEngine.height) {
            spawnX = GameEngine.height + (GameEngine.height >> 1);
        }
        int pairOffset = letterboxHeight >> 1;
        int totalPairHeight = pairOffset + ((GameEngine.height - pairOffset) >> 1);
        baseY = totalPairHeight;
        obstacleSpacing = pillarBody[0].getWidth() * 3;
        gapHeight = ballRect.height * 3 + (ballRect.height >> 1);
        if (GameEngine.width < 240 || GameEngine.height < 320) {
            gapHeight = gapHeight + (ballRect.height >> 2);
        }
        gapRange = totalPairHeight
                - pairOffset
                - (pillarBody[0].getHeight() >> 1)
                - pillarTop[0].getHeight()
                - (gapHeight >> 1);
        if (GameEngine.width > GameEngine.height) {
            scrollX = new int[6];
        } else {
            scrollX = new int[4];
        }
        for (int i = 0; i < scrollX.length; i++) {
            scrollX[i] = i * bgSprites[0].getWidth();
        }
        swayOffset = 0;
        swayDir = 1;
        swayRemainder = 0;
        swayPeriod = 10;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) {
            swaySpeed = 15;
            swayAmplitude = 8;
        } else if (GameEngine.height >= 320) {
            swaySpeed = 10;
            swayAmplitude = 4;
        } else {
            swaySpeed = 5;
            swayAmplitude = 2;
        }
        int buttonHeight = buttonFont.getHeight() + (buttonFont.getHeight() >> 1);
        int buttonWidth = GameEngine.width - (GameEngine.width >> 2);
        if (GameEngine.width > GameEngine.height) {
            buttonWidth = GameEngine.height - (GameEngine.height >> 2);
        }
        int verticalGap = (GameEngine.height
                - bannerImage.getHeight()
                - bottomImage.getHeight()
                - buttonHeight * itemCount)
                / (itemCount - 1 + 6);
        spacing = verticalGap;
        if (spacing < 1) {
            spacing = 1;
        }
        int listStartY = topMargin
                + bannerImage.getHeight()
                + (GameEngine.height
                - bottomImage.getHeight()
                - (topMargin + bannerImage.getHeight())
                - itemCount * buttonHeight
                - (itemCount - 1) * spacing
                >> 1);
        menuItems = new Rect[itemCount];
        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = new Rect((GameEngine.width >> 1) - (buttonWidth >> 1),
                    listStartY + i * (buttonHeight + spacing),
                    buttonWidth,
                    buttonHeight);
        }
        int subHalfGap = buttonHeight + spacing >> 1;
        int subExtraGap = 0;
        if (spacing <= 1) {
            subExtraGap = 1;
        }
        subMenuRects = new Rect[3];
        for (int i = 0; i < 3; i++) {
            subMenuRects[i] = new Rect(menuItems[i].x,
                    menuItems[i].y + subHalfGap + i * subExtraGap,
                    buttonWidth,
                    buttonHeight);
        }
        // Для длинных подписей кнопки паузы шире
        if (Resources.language.compareTo("br") == 0
                || Resources.language.compareTo("fr") == 0) {
            for (int i = 0; i < 3; i++) {
                subMenuRects[i].width = subMenuRects[i].width + (buttonWidth >> 3);
                subMenuRects[i].x = (GameEngine.width >> 1) - (subMenuRects[i].width >> 1);
            }
        }
        titleRect = new Rect((GameEngine.width >> 1) - (buttonWidth >> 1), buttonHeight >> 1, buttonWidth, buttonHeight);
        panelRect = new Rect((GameEngine.width >> 1) - (buttonWidth >> 1), menuItems[0].y + (menuItems[0].height >> 1),
                buttonWidth, buttonHeight);
        hitWidth = ballRect.width + markerSprite.getWidth() + (markerSprite.getWidth() >> 1);
        hitHeight = ballRect.height > markerSprite.getHeight() ? ballRect.height : markerSprite.getHeight();
        menuWidth = hitWidth * 3 + (hitWidth >> 1);
        if (menuWidth < buttonWidth) {
            menuWidth = buttonWidth;
        }
        menuHeight = hitHeight * 7 + (hitHeight >> 1);
        int upperGap = (GameEngine.height - bottomImage.getHeight() - buttonHeight - menuHeight) / 3;
        menuY = upperGap + (upperGap >> 2) + (menuHeight >> 1);
        int horizontalGap = (menuWidth - (hitWidth << 1)) / 3;
        int cornerGap = (menuHeight - hitHeight * 3) / 4;
        int startX = (GameEngine.width >> 1) - hitWidth - (horizontalGap >> 1);
        int startY = menuY - hitHeight - (hitHeight >> 1) - cornerGap;
        for (int i = 0; i < 3; i++) {
            levelRects[i << 1] = new Rect(startX, startY, hitWidth, hitHeight);
            levelRects[(i << 1) + 1] = new Rect(startX + hitWidth + horizontalGap, startY, hitWidth, hitHeight);
            startY = startY + hitHeight + cornerGap;
        }
        exitButton = new Rect((GameEngine.width >> 1) - (buttonWidth >> 1), (upperGap << 1) + menuHeight, buttonWidth, buttonHeight);
        rowHeight = (hudFont.getHeight() << 1) + menuFont.getHeight() * 5;
        menuHalfWidth = menuWidth;
        labelY = titleRect.getBottom() + (exitButton.y - titleRect.getBottom() >> 1);
        bestLevelIndex = GameSettings.bestMedal;
        bestScore = GameSettings.bestScore;
        titleY = titleRect.getBottom() + (GameEngine.height - bottomImage.getHeight() - titleRect.getBottom() >> 1);
        titleWidth = menuWidth;
        titleHeight = logoImage.getHeight() + (menuFont.getHeight() << 2) + menuFont.getHeight();
        panelY = titleY;
        panelWidth = titleWidth;
        panelHeight = GameEngine.height - bottomImage.getHeight() - titleRect.getBottom() - (menuFont.getHeight() << 1);
        int listTopY = panelY - (panelHeight >> 1) + arrowSprite.getHeight() * 3;
        int listBottomY = panelY + (panelHeight >> 1) - arrowSprite.getHeight() * 3;
        int arrowX = (GameEngine.width >> 1) - (arrowSprite.getWidth() >> 1);
        scrollButtons[0] = new Rect(arrowX, listTopY - arrowSprite.getHeight()
                - (arrowSprite.getHeight() >> 1), arrowSprite.getWidth(), arrowSprite.getHeight());
        scrollButtons[1] = new Rect(arrowX, listBottomY + (arrowSprite.getHeight() >> 1),
                arrowSprite.getWidth(), arrowSprite.getHeight());
        setState(1, 0);
        if (GameSettings.soundEnabled) {
            enableSound();
            GameEngine.sound.stop();
            GameEngine.sound.play(0, -1);
        } else {
            disableSound();
        }
        loading = false;
    }

    private void loadTexts() {
        boolean create = false;
        lineCount = 1;
        switch (screenId) {
            case 0:
                switch (subScreen) {
                    case 4:
                        titleText = Resources.texts[0].getText(2);
                        wrapText(titleText);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subScreen) {
                    case 0:
                        menuLabels[0] = Resources.texts[0].getText('\u0007');
                        menuLabels[1] = Resources.texts[0].getText('\b');
                        menuLabels[2] = Resources.texts[0].getText('\t');
                        menuLabels[3] = Resources.texts[0].getText('\n');
                        infoLines[0] = Resources.texts[0].getText('\u000f');
                        infoLines[1] = Resources.texts[0].getText('\u0010');
                        break;
                    case 1:
                        create = true;
                        break;
                    case 2:
                        titleText = Resources.texts[0].getText('\n');
                        infoLines[0] = ((MIDlet) AppHost.midlet)
                                .getAppProperty("MIDlet-Name").toUpperCase();
                        infoLines[1] = Resources.texts[0].getText('\u0011') + " "
                                + ((MIDlet) AppHost.midlet)
                                        .getAppProperty("MIDlet-Version")
                                        .toUpperCase();
                        break;
                    case 3:
                        titleText = Resources.texts[0].getText('\f');
                        wrapText(titleText);
                        break;
                    case 4:
                        footerText = Resources.texts[0].getText('\u0007');
                        break;
                }
                break;
            case 2:
                switch (subScreen) {
                    case 0:
                        titleText = Resources.texts[0].getText('\u0015');
                        footerText = Resources.texts[0].getText('\u0007');
                        infoLines[0] = Resources.texts[0].getText('\u0016');
                        infoLines[1] = Resources.texts[0].getText('\u0017');
                        infoLines[2] = Resources.texts[0].getText('\u0018');
                        scoreLabel = Resources.texts[0].getText('\u0018');
                        break;
                    case 2:
                        titleText = Resources.texts[0].getText('\u0015');
                        if (score > GameSettings.bestScore) {
                            GameSettings.bestScore = score;
                            GameSettings.bestMedal = levelForScore();
                            GameSettings.save();
                        }
                        break;
                    case 3:
                        menuLabels[0] = Resources.texts[0].getText('\t');
                        menuLabels[1] = Resources.texts[0].getText('\b');
                        menuLabels[2] = Resources.texts[0].getText('\r');
                        infoLines[0] = Resources.texts[0].getText('\u000f');
                        infoLines[1] = Resources.texts[0].getText('\u0010');
                        break;
                    case 4:
                        create = true;
                        break;
                    case 5:
                        titleText = Resources.texts[0].getText('\016');
                        wrapText(titleText);
                        break;
                }
                break;
            default:
                break;
        }
        if (create) {
            titleText = Resources.texts[0].getText('\b');
            loading = true;
            infoLines[0] = Resources.texts[0].getText('\031')
                    + "\n\n\n"
                    + Resources.texts[0].getText('\032');
            int width = panelWidth - (panelWidth >> 3);
            textWrapper = new TextWrapper(menuFont);
            textWrapper.wrap(infoLines[0], width);
            lineCount = textWrapper.getHeight() / menuFont.getHeight();
            int listViewTop = panelY
                    - (panelHeight >> 1)
                    + arrowSprite.getHeight() * 3;
            int listViewBottom = panelY
                    + (panelHeight >> 1)
                    - arrowSprite.getHeight() * 3;
            scrollVelocity = 0;
            scrollPos = 0;
            scrollMax = textWrapper.getHeight() - (listViewBottom - listViewTop);
            dragging = false;
            loading = false;
        }
    }

    private int levelForScore() {
        for (int i = scoreThresholds.length - 1; i >= 0; i--) {
            if (GameSettings.bestScore >= scoreThresholds[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    private void wrapText(String text) {
        panelRect.height = buttonFont.getHeight() + (buttonFont.getHeight() >> 1);
        int width = panelRect.width - (panelRect.width >> 3);
        textWrapper = new TextWrapper(buttonFont);
        textWrapper.wrap(text, width);
        lineCount = textWrapper.getHeight() / buttonFont.getHeight();
        if (lineCount > 1) {
            panelRect.height = panelRect.height + (lineCount - 1) * buttonFont.getHeight() + 1;
        }
    }

    private void updateScoreText() {
        int ticksRemaining = countdown / 1000 + 1;
        scoreText = ticksRemaining + "";
    }

    private void scrollUp() {
        if (scrollPos < scrollMax) {
            scrollPos = scrollPos + menuFont.getHeight();
            if (scrollPos > scrollMax) {
                scrollPos = scrollMax;
            }
        }
    }

    private void scrollDown() {
        if (scrollPos > 0) {
            scrollPos = scrollPos - menuFont.getHeight();
            if (scrollPos < 0) {
                scrollPos = 0;
            }
        }
    }

    private static void enableSound() {
        GameSettings.soundEnabled = true;
        GameEngine.sound.setMusicEnabled(true);
        GameEngine.sound.setSoundEnabled(true);
    }

    private static void disableSound() {
        GameSettings.soundEnabled = false;
        GameEngine.sound.setMusicEnabled(false);
        GameEngine.sound.setSoundEnabled(false);
    }

    private static void toggleSound() {
        GameSettings.soundEnabled = !GameSettings.soundEnabled;
        GameSettings.save();
        if (GameSettings.soundEnabled) {
            enableSound();
            GameEngine.sound.stop();
            GameEngine.sound.play(0, -1);
        } else {
            disableSound();
        }
    }

    private void retry() {
        if (!gameOver && !finished) {
            selectedItem = 0;
            setState(2, 3);
            GameEngine.sound.stop();
            GameEngine.sound.play(0, -1);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (paused) {
            paused = false;
            loadTexts();
            GameEngine.sound.stop();
            if (screenId == 2 && (subScreen == 0 || subScreen == 1 || subScreen == 2)) {
                if (theme == 0) {
                    GameEngine.sound.play(MusicTracks.DAY, -1);
                } else {
                    GameEngine.sound.play(MusicTracks.NIGHT, -1);
                }
            } else {
                GameEngine.sound.play(0, -1);
            }
            paused = false;
            return;
        }
        switch (screenId) {
            case 0:
                switch (subScreen) {
                    case 2:
                        if (splashTimer > 100) {
                            splashTimer = 100;
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 6; i++) {
                            if (levelButtons[i].contains(x, y)) {
                                selectedLevel = i;
                                setState(0, 4);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (isBackHit(x, y)) {
                            enableSound();
                            initGame();
                            return;
                        }
                        if (isExitHit(x, y)) {
                            disableSound();
                            initGame();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subScreen) {
                    case 0:
                        if (isExitHit(x, y)) {
                            setState(1, 3);
                            return;
                        }
                        for (int i = 0; i < itemCount; i++) {
                            if (menuItems[i].contains(x, y)) {
                                selectedItem = i;
                                switch (selectedItem) {
                                    case 0:
                                        setState(1, 4);
                                        break;
                                    case 1:
                                        setState(1, 1);
                                        break;
                                    case 2:
                                        toggleSound();
                                        break;
                                    case 3:
                                        setState(1, 2);
                                        break;
                                }
                                return;
                            }
                        }
                        break;
                    case 1:
                        if (isExitHit(x, y)) {
                            setState(1, 0);
                            return;
                        }
                        if (scrollButtons[0].contains(x, y)) {
                            scrollDown();
                            return;
                        }
                        if (scrollButtons[1].contains(x, y)) {
                            scrollUp();
                            return;
                        }
                        if (isInPanel(x, y)) {
                            dragging = true;
                            return;
                        }
                        break;
                    case 2:
                        if (isExitHit(x, y)) {
                            setState(1, 0);
                            return;
                        }
                        break;
                    case 3:
                        if (isBackHit(x, y)) {
                            AppHost.exit();
                            return;
                        }
                        if (isExitHit(x, y)) {
                            setState(1, 0);
                            return;
                        }
                        break;
                    case 4:
                        for (int i = 0; i < 6; i++) {
                            if (levelRects[i].contains(x, y)) {
                                laneIndex = i;
                                return;
                            }
                        }
                        if (exitButton.contains(x, y)) {
                            nextRound();
                            return;
                        }
                        if (isExitHit(x, y)) {
                            selectedItem = 0;
                            setState(1, 0);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subScreen) {
                    case 0:
                        if (isExitHit(x, y)) {
                            retry();
                        }
                        break;
                    case 1:
                        if (isExitHit(x, y)) {
                            retry();
                            return;
                        }
                        if (!(!gameOver && !finished)) return;
                        if (ballRect.getBottom() <= 0) return;
                        velocity = -jumpPower;
                        velocityRemainder = 0;
                        break;
                    case 2:
                        if (stage > 2) {
                            if (exitButton.contains(x, y)) {
                                nextRound();
                                return;
                            }
                            if (isExitHit(x, y)) {
                                setState(1, 4);
                                GameEngine.sound.stop();
                                GameEngine.sound.play(0, -1);
                                return;
                            }
                        }
                        break;
                    case 3:
                        if (isExitHit(x, y)) {
                            setState(2, 0);
                            GameEngine.sound.stop();
                            if (theme == 0) {
                                GameEngine.sound.play(MusicTracks.DAY, -1);
                            } else {
                                GameEngine.sound.play(MusicTracks.NIGHT, -1);
                            }
                            return;
                        }
                        for (int i = 0; i < 3; i++) {
                            if (subMenuRects[i].contains(x, y)) {
                                selectedItem = i;
                                switch (selectedItem) {
                                    case 0:
                                        toggleSound();
                                        break;
                                    case 1:
                                        setState(2, 4);
                                        break;
                                    case 2:
                                        setState(2, 5);
                                        break;
                                }
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (isExitHit(x, y)) {
                            setState(2, 3);
                            return;
                        }
                        if (scrollButtons[0].contains(x, y)) {
                            scrollDown();
                            return;
                        }
                        if (scrollButtons[1].contains(x, y)) {
                            scrollUp();
                            return;
                        }
                        if (isInPanel(x, y)) {
                            dragging = true;
                            return;
                        }
                        break;
                    case 5:
                        if (isBackHit(x, y)) {
                            selectedItem = 0;
                            setState(1, 0);
                            return;
                        }
                        if (isExitHit(x, y)) {
                            setState(2, 3);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void nextRound() {
        // Одна и та же тема не выпадает больше трёх раз подряд
        if (lastTheme == -1 || themeStreak < 3) {
            theme = RandomUtil.nextInt(2);
            if (theme == lastTheme) {
                themeStreak = themeStreak + 1;
            } else {
                lastTheme = theme;
                themeStreak = 1;
            }
        } else {
            if (theme == 0) {
                theme = 1;
            } else {
                theme = 0;
            }
            lastTheme = theme;
            themeStreak = 1;
        }
        velocity = 0;
        velocityRemainder = 0;
        score = 0;
        displayedScore = 0;
        ballRect = new Rect(GameEngine.width >> 2,
                (GameEngine.height >> 1) - ballSprites[laneIndex].getHeight(),
                ballSprites[laneIndex].getWidth(),
                ballSprites[laneIndex].getHeight());
        frameIndex = 0;
        for (int i = 0; i < 5; i++) {
            obstacleX[i] = spawnX + i * obstacleSpacing;
            obstacleY[i] = randomObstacleY();
        }
        finished = false;
        gameOver = false;
        stage = 0;
        stageTimer = 0;
        setState(2, 0);
        GameEngine.sound.stop();
        if (theme == 0) {
            GameEngine.sound.play(MusicTracks.DAY, -1);
        } else {
            GameEngine.sound.play(MusicTracks.NIGHT, -1);
        }
    }

    private void resetBanner() {
        bannerY = -bannerImage.getHeight();
        bounceCount = 0;
        bannerDir = 1;
        if (GameEngine.height >= 640 && GameEngine.width >= 480) {
            bannerSpeed = 20;
        } else if (GameEngine.height >= 320) {
            bannerSpeed = 10;
        } else {
            bannerSpeed = 5;
        }
    }

    private void setState(int screenId, int subScreen) {
        boolean reset = false;
        if (screenId == 1 && subScreen == 0) {
            if (this.screenId != 1 || this.subScreen != 3) {
                reset = true;
            }
        } else {
            if (screenId == 2 && subScreen == 3) {
                if (this.screenId != 2 || this.subScreen != 5) {
                    reset = true;
                }
            }
        }
        if (reset) {
            resetBanner();
        }
        this.screenId = screenId;
        this.subScreen = subScreen;
        switch (this.screenId) {
            case 0:
                switch (this.subScreen) {
                    case 2:
                        splashTimer = 3000;
                        break;
                    case 4:
                        Resources.setLanguage(localeCodes[selectedLevel]);
                        Resources.loadTexts(0);
                        selectedItem = 0;
                        itemCount = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (theme != 0) {
                    theme = 0;
                }
                break;
            case 2:
                switch (this.subScreen) {
                    case 0:
                        countdown = 3000;
                        updateScoreText();
                        break;
                    case 2:
                        displayedScore = 0;
                        stage = 0;
                        stageTimer = 0;
                        gameOver = true;
                        if (score > GameSettings.bestScore) {
                            GameSettings.bestScore = score;
                            GameSettings.bestMedal = levelForScore();
                            GameSettings.save();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        loadTexts();
    }

    private int randomObstacleY() {
        int nextScore = score + 5;
        int spread = 0;
        if (nextScore < scoreThresholds[0]) {
            spread = gapRange >> 1;
        } else if (nextScore < scoreThresholds[1]) {
            spread = gapRange - (gapRange >> 2);
        } else {
            spread = gapRange;
        }
        return baseY + RandomUtil.nextOffset(spread);
    }

    private static void drawFramed(Graphics graphics, Sprite sprite, int centerX, int centerY, int width, int height) {
        if (height < (sprite.getHeight() << 1)) {
            height = sprite.getHeight() << 1;
        }
        int left = centerX - (width >> 1);
        int top = centerY - (height >> 1);
        int innerHorizontal = (width - (sprite.getWidth() << 1)) / sprite.getWidth() + 1;
        int innerVertical = (height - (sprite.getHeight() << 1)) / sprite.getHeight() + 1;
        int x = left;
        int y = top;
        sprite.setFrame(0);
        sprite.setPosition(left, y);
        sprite.paint(graphics);
        for (int i = 0; i < innerVertical; i++) {
            y += sprite.getHeight();
            sprite.setFrame(3);
            sprite.setPosition(left, y);
            sprite.paint(graphics);
        }
        y = top + height - sprite.getHeight();
        sprite.setFrame(6);
        sprite.setPosition(left, y);
        sprite.paint(graphics);
        for (int i = 0; i < innerHorizontal; i++) {
            x += sprite.getWidth();
            y = top;
            sprite.setFrame(1);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            for (int j = 0; j < innerVertical; j++) {
                y += sprite.getHeight();
                sprite.setFrame(4);
                sprite.setPosition(x, y);
                sprite.paint(graphics);
            }
            y = top + height - sprite.getHeight();
            sprite.setFrame(7);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
        }
        x = left + width - sprite.getWidth();
        y = top;
        sprite.setFrame(2);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        for (int i = 0; i < innerVertical; i++) {
            y += sprite.getHeight();
            sprite.setFrame(5);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
        }
        y = top + height - sprite.getHeight();
        sprite.setFrame(8);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
    }

}
