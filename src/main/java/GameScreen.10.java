import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbData;
    public static int rgbWidth;
    public static int rgbHeight;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static boolean menuActive = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] buffer18k = new byte[18205];
    public static int lineSpacing;
    public static Image[] images = new Image[200];
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    public static int currentPlayerIndex;
    public static int textColor;
    public static int viewWidth = 176;
    public static int cursorX;
    public static int cursorY;
    public static int pointerX;
    public static boolean animationsEnabled;
    public static int frameDelay;
    public static String[] labels = new String[114];
    public static Graphics graphics2;
    public static boolean keyLocked;
    public static boolean keyRepeat;
    public static boolean redrawAll;
    public static boolean firstFrame;
    public static boolean needsRedraw2;
    public static Scene scene;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int gameMode;
    public static int keyState;
    public static int lastKey;
    public static int menuIndex;
    public static int selectedIndex;
    public static int boardSize;
    public static int[] slotValues = new int[160];
    public static byte[] slotFlags = new byte[160];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textWidth;
    public static int textTop;
    public static int edgeRight;
    public static int menuTimer;
    public static int menuX;
    public static int menuY;
    public static byte[] recordData;
    public static byte[] recordBuffer;
    public static int frameCounter;
    public static boolean needsRedraw;
    public static int tickCount;
    public static int lastTick;
    public static int elapsed;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int level;
    public static int bonus;
    public static int combo;
    public static int timeLeft;
    public static int[] scoreTable;
    public static boolean isHighlighted;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static Enemy[] enemies;
    public static boolean idle;
    public static int boardSpeed;
    public static int boardGravity;
    public static int activeIndex;
    public static int menuSelection;
    public static int bonusCount;
    public static boolean inTransition;
    public static int bitDepthOption;
    public static int hoverIndex;
    public static int rowCount;
    public static int colCount;
    public static int cellWidth;
    public static int cellHeight;
    public static int bonusScore;
    public static int coinsB;
    public static int coinsA;
    public static int levelCount;
    public static int stageCount;
    public static int bonusLevel;
    public static int playerRow;
    public static int playerCol;
    public static int playerDir;
    public static int tutorialHighlight;
    public static int playerState;
    public static int levelIndex;
    public static boolean hasQueuedAction;
    public static int moveCount;
    public static int moveTarget;
    public static int moveSource;
    public static int modeCode;
    public static int arcStart;
    public static int arcEnd;
    public static int arcX;
    public static int arcY;
    public static int arcRadius;
    public static int arcAngle;
    public static int arcStep;
    public static int shotX;
    public static int shotY;
    public static int shotDX;
    public static int shotDY;
    public static int[] cellKinds;
    public static CellDef[] cellDefs;
    public static boolean loaded;
    public static int comboCount;
    public static int chainCount;
    public static int dropCount;
    public static int dropTimer;
    public static int stateEnterTime;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int fadeTimer;
    public static int fadeLevel;
    public static int pendingMessage;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static boolean canSave;
    public static boolean blinking;
    public static int autoplayTicks;
    public static int previousState;
    public static boolean gameOverFlag;
    public static boolean showingHelp;
    public static int savedIndex;
    public static boolean showingMenu2;
    public static int initialGravity;
    public static int initialSpeed;
    public static int savedCell;
    public static boolean isAnimating;
    public static short[] sineTable;
    public static short[] cosTable;
    public static int mixStart;
    public static int mixEnd;

    private static boolean handleMenuKey(int keyCode) {
        if (showingMenu2) {
            return false;
        }
        if (gameOverFlag) {
            if (matchesKey(keyCode, 43) && autoplayTicks == 23) {
                exitBonusMode();
                return true;
            }
            if (!matchesKey(keyCode, 131095)) {
                if (!matchesKey(keyCode, 131097)) {
                    if ((matchesKey(keyCode, 131099) || matchesKey(keyCode, 44)) && (autoplayTicks != 11 || frameCounter - mixEnd >= 500)) {
                        gameOverFlag = false;
                        needsRedraw2 = true;
                        if (autoplayTicks > 4 && (6 > autoplayTicks || autoplayTicks > 8) && (13 > autoplayTicks || autoplayTicks > 14) && (17 > autoplayTicks || autoplayTicks > 18)
                                && (20 > autoplayTicks || autoplayTicks > 21) && (23 > autoplayTicks || autoplayTicks >= 30)) {
                            if (autoplayTicks == 12) {
                                changeStage(-1);
                                gameOverFlag = false;
                            } else if (autoplayTicks >= 30) {
                                exitBonusMode();
                            }
                        } else {
                            stepForward();
                        }
                        showingMenu2 = true;
                    }
                } else {
                    moveLineCursor(1);
                    showingMenu2 = true;
                }
            } else {
                moveLineCursor(3);
                showingMenu2 = true;
            }
        } else if (!showingHelp) {
            if (matchesKey(keyCode, 131091)) {
                handleLeftPress();
                showingMenu2 = true;
            } else if (matchesKey(keyCode, 131093)) {
                handleRightPress();
                showingMenu2 = true;
            } else if (matchesKey(keyCode, 131095)) {
                handleUpPress();
                showingMenu2 = true;
            } else if (matchesKey(keyCode, 131097)) {
                handleDownPress();
                showingMenu2 = true;
            } else if (matchesKey(keyCode, 131099)) {
                if (autoplayTicks == 9 || autoplayTicks == 15 || autoplayTicks == 11) {
                    boolean fired = false;
                    if ((autoplayTicks != 15 || frameCounter - previousState >= (!gameOverFlag
                            && (autoplayTicks == 10 || autoplayTicks == 11 || autoplayTicks == 13 || autoplayTicks == 17 || autoplayTicks == 20 || autoplayTicks == 23) ? 1000 : 400))
                            && (inTransition || bonusLevel != -1) && (inTransition || bonusLevel != -2)) {
                        handleFirePress();
                        fired = true;
                    }
                    if (hoverIndex == -1 || autoplayTicks != 11) {
                        if (autoplayTicks == 11) {
                            if (levelCount <= -1) {
                                changeStage(2);
                            }
                        } else if (autoplayTicks != 11 && autoplayTicks != 12 && fired) {
                            stepForward();
                        }
                    }
                } else if (autoplayTicks == 22) {
                    if (bitDepthOption != 2 && (inTransition || bonusLevel != -2)) {
                        rememberState(3);
                    } else {
                        int previousScore = bonusScore;
                        handleFirePress();
                        if (previousScore > bonusScore) {
                            stepForward();
                            bitDepthOption = 0;
                        }
                    }
                } else if (autoplayTicks == 19) {
                    if (bitDepthOption != 1 && (inTransition || bonusLevel != -1)) {
                        rememberState(4);
                    } else {
                        int previousCoins = coinsB;
                        handleFirePress();
                        if (previousCoins > coinsB) {
                            stepForward();
                            bitDepthOption = 0;
                        }
                    }
                } else if (autoplayTicks == 5) {
                    stepForward();
                } else if (autoplayTicks == 16) {
                    int previousSelection = menuSelection;
                    handleFirePress();
                    if (hoverIndex == -1 && menuSelection == previousSelection) {
                        stepForward();
                    }
                }
                showingMenu2 = true;
            } else if (!matchesKey(keyCode, 44) && !matchesKey(keyCode, 131101) && !matchesKey(keyCode, 131103)) {
                if (matchesKey(keyCode, 85)) {
                    if (autoplayTicks == 16) {
                        releaseKey();
                        stepForward();
                    } else {
                        changeState(0);
                    }
                    showingMenu2 = true;
                } else if (matchesKey(keyCode, 92)) {
                    if (autoplayTicks == 22 && inTransition) {
                        int previousScore = bonusScore;
                        handleAction();
                        if (previousScore > bonusScore) {
                            stepForward();
                            bitDepthOption = 0;
                        }
                    } else if (autoplayTicks == 19 && !inTransition) {
                        int previousCoins = coinsB;
                        handleAction();
                        if (previousCoins > coinsB) {
                            stepForward();
                            bitDepthOption = 0;
                        }
                    }
                    showingMenu2 = true;
                } else if (matchesKey(keyCode, 98)) {
                    toggleMode();
                    showingMenu2 = true;
                }
            } else {
                if (autoplayTicks == 5) {
                    stepForward();
                } else if (autoplayTicks != 6 || frameCounter - previousState >= (!gameOverFlag
                        && (autoplayTicks == 10 || autoplayTicks == 11 || autoplayTicks == 13 || autoplayTicks == 17 || autoplayTicks == 20 || autoplayTicks == 23) ? 1000 : 400)) {
                    if (autoplayTicks == 22 && bitDepthOption != 2 && (inTransition || bonusLevel != -2)) {
                        rememberState(3);
                    } else if (autoplayTicks != 13 && autoplayTicks != 14
                            && ((autoplayTicks != 9 && autoplayTicks != 15) || (!inTransition && bonusLevel > -1))
                            && ((autoplayTicks != 9 && autoplayTicks != 15) || frameCounter - previousState >= (!gameOverFlag
                            && (autoplayTicks == 10 || autoplayTicks == 11 || autoplayTicks == 13 || autoplayTicks == 17 || autoplayTicks == 20 || autoplayTicks == 23) ? 1000 : 400))
                            && (autoplayTicks != 22 || inTransition || bonusLevel != -1)) {
                        processInput(!matchesKey(keyCode, 131101));
                    }
                }
                if (autoplayTicks == 10) {
                    savedIndex++;
                    if (savedIndex >= 2) {
                        stepForward();
                    }
                } else if ((autoplayTicks == 15 || autoplayTicks == 9) && hoverIndex != -1) {
                    stepForward();
                }
                showingMenu2 = true;
            }
        }
        return showingMenu2;
    }

    private static void updateShopTimer() {
        if (previousState != -1) {
            if (frameCounter - previousState >= (gameOverFlag || !(autoplayTicks == 10 || autoplayTicks == 11 || autoplayTicks == 13 || autoplayTicks == 17 || autoplayTicks == 20 || autoplayTicks == 23) ? 400 : 1000)) {
                gameOverFlag = true;
                showingHelp = false;
                previousState = -1;
            } else {
                showingHelp = true;
            }
        } else {
            showingHelp = false;
        }
        if (frameCounter - previousState > 1500 && savedCell != -1) {
            savedCell = -1;
        }
        showingMenu2 = false;
    }

    private static void stepForward() {
        changeStage(1);
    }

    private static void changeStage(int step) {
        autoplayTicks += step;
        if (autoplayTicks == 16) {
            gameOverFlag = false;
        } else {
            previousState = frameCounter;
            int labelIndex = 67 + autoplayTicks;
            if (autoplayTicks > 16) {
                labelIndex--;
            }
            int boxTop = 8;
            if (autoplayTicks == 29) {
                boxTop += 16;
            }
            layoutTextBox(1024, labels[labelIndex], 16, boxTop, 144, 162, 4, 6, 12, true);
            if (autoplayTicks == 9) {
                inTransition = false;
                bonusLevel = computeBonus(playerCol * arcStep);
                bonusLevel = 0;
                idle = false;
            } else if (autoplayTicks == 7) {
                boardGravity = initialGravity;
                boardSpeed = initialSpeed;
                hoverIndex = -1;
            } else if (autoplayTicks == 15) {
                inTransition = false;
                bonusLevel = computeBonus(playerCol * arcStep);
                bonusLevel = 0;
            } else if (autoplayTicks == 27) {
                initSlots();
            } else if (autoplayTicks < 7) {
                hoverIndex = -1;
            }
        }
        setCounterMark(step);
    }

    private static void drawGameFrame() {
        graphics2.setColor(12307524);
        textColor = 1114112;
        int halfTitleWidth = drawTextWidth(1024, labels[20]) >> 1;
        drawBox(19 - fontHeight(1024), 27, 88 - halfTitleWidth - 9, 88 + halfTitleWidth + 9);
        drawText(1024, labels[20], 88, 19 - fontHeight(1024) + 4, 17);
        if (gameOverFlag) {
            if (animationsEnabled) {
                applyPressAction();
                if (tutorialHighlight != -1 && autoplayTicks == 24) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(3, 3, 12, 12);
                } else if (tutorialHighlight != -1 && autoplayTicks == 25) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(21, 3, 48, 12);
                } else if (tutorialHighlight != -1 && autoplayTicks == 26) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(146, 3, 25, 12);
                } else if (tutorialHighlight != -1 && autoplayTicks == 27) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(slotX(1) - 2, 180, 18, 26);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(slotX(3) - 2, 180, 18, 26);
                } else if (tutorialHighlight != -1 && autoplayTicks == 28) {
                    int slot = 0;
                    int offsetX = (pieceWidth(cellDefs[enemies[slot].defIndex].spriteId) >> 1) - 3 - 1;
                    int offsetY = (pieceHeight(cellDefs[enemies[slot].defIndex].spriteId) >> 1) + 3 + 1;
                    graphics2.setColor(16777215);
                    graphics2.drawRect(slotX(slot) + offsetX, 200 - offsetY, 8, 8);
                    offsetX = (pieceWidth(cellDefs[enemies[slot + 2].defIndex].spriteId) >> 1) - 3 - 1;
                    offsetY = (pieceHeight(cellDefs[enemies[slot + 2].defIndex].spriteId) >> 1) + 3 + 1;
                    graphics2.setColor(16777215);
                    graphics2.drawRect(slotX(slot + 2) + offsetX, 200 - offsetY, 8, 8);
                }
            } else {
                tutorialHighlight = -1;
            }
            drawBox(boxY, boxY + boxHeight, boxX, boxX + boxWidth);
            graphics2.setColor(12307524);
            textColor = 1114112;
            drawWrappedText(edgeRight, textWidth, textTop, menuTimer);
            int labelIndex = 41;
            int rightLabelIndex = -1;
            if (autoplayTicks == 23) {
                labelIndex = 104;
                rightLabelIndex = 103;
            }
            graphics2.setColor(isHighlighted ? (boardOffsetX == 0 ? 6715289 : (boardOffsetX == 1 ? 5919053 : 10066227)) : 12307524);
            textColor = isHighlighted ? (boardOffsetX == 0 ? 2241331 : (boardOffsetX == 1 ? 3156778 : 4482577)) : 1114112;
            int labelX = 0;
            if (autoplayTicks == 21 || autoplayTicks == 20) {
                labelX = 15 + measureStringWidth("77");
            }
            drawText(1024, labels[labelIndex], labelX + 2, (207 - fontHeight(0)), 20);
            if (rightLabelIndex != -1) {
                drawText(1024, labels[rightLabelIndex], 174, (207 - fontHeight(0)), 24);
            }
            boolean canScrollUp = false;
            if (menuTimer > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (menuTimer < boardSize) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            return;
        }
        if (savedCell != -1) {
            drawMessage(savedCell, true);
        }
        if (autoplayTicks == 5) {
            drawSoftKeys(41, -1);
        }
    }

    private static void setCounterMark(int step) {
        if (autoplayTicks == 10) {
            savedCell = 97;
        } else if (autoplayTicks == 11 && step > 0) {
            savedCell = 98;
        } else if (autoplayTicks == 13) {
            savedCell = 99;
        } else if (autoplayTicks == 17) {
            savedCell = 100;
        } else if (autoplayTicks == 20) {
            savedCell = 101;
        } else if (autoplayTicks == 23) {
            savedCell = 102;
        } else {
            savedCell = -1;
        }
    }

    private static void applyPressAction() {
        if (animationsEnabled) {
            switch (autoplayTicks) {
                case 3:
                    rememberState(7);
                    return;
                case 6:
                    rememberState(6);
                    return;
                case 13:
                    rememberState(1);
                    return;
                case 17:
                    rememberState(4);
                    return;
                case 20:
                    rememberState(3);
                    return;
                default:
                    rememberState(0);
                    return;
            }
        }
    }

    private static void initSlots() {
        enemies[1].locked = true;
        enemies[3].locked = true;
        enemies[0].active = true;
        enemies[0].locked = false;
        enemies[2].active = true;
        enemies[2].locked = false;
        for (int slot = 4; slot < 4 + 31; slot++) {
            enemies[slot].active = false;
        }
        cellKinds[0] = 1;
    }

    private static void initGame() {
        sineTable = buildSineTable(14, true);
        cosTable = buildSineTable(14, false);
        beginFrame();
        resetCursor();
        resetSelection();
        needsRedraw = true;
        pickRandomLabel();
    }

    private static void resetLevel() {
        beginFrame();
        setupPage(2);
        loadStrings(3);
        setPhase(1);
        if (loaded) {
            loadSaveSettings();
            showCursor(false);
        } else {
            resetState();
            showCursor(true);
        }
        resetAnimation();
        if (!loaded && levelIndex == 0 && !blinking) {
            enterBonusMode();
        }
        mixStart = 100;
        isAnimating = false;
        needsRedraw2 = true;
    }

    private static void initMenu() {
        resetInput();
        stopAllSounds();
        playSound(0, 0);
        playTone(2);
        clearStrings(3);
        setLayout(1);
    }

    private static void startAnimating() {
        isAnimating = true;
    }

    private static void handleGameKey(int keyCode) {
        if (matchesKey(keyCode, 43) && (!canSave || autoplayTicks != 23)) {
            restartLevel();
            pauseGame2();
            return;
        }
        if (canSave) {
            if (handleMenuKey(keyCode)) {
                mixEnd = frameCounter + 100;
                return;
            }
            resetKeys();
            return;
        }
        if (isGameState(1) || isGameState(6)) {
            hasQueuedAction = true;
        } else if (isGameState(5) || modeCode == 5) {
            if (matchesKey(keyCode, 131099)) {
                nextWave();
            }
        } else if (isGameState(8)) {
            if (matchesKey(keyCode, 131095) && menuTimer > 0) {
                moveLineCursor(3);
            } else if (matchesKey(keyCode, 131097) && menuTimer < boardSize) {
                moveLineCursor(1);
            } else if (matchesKey(keyCode, 131099) || matchesKey(keyCode, 44)) {
                startAnimating();
            }
        } else if ((isGameState(7) || isGameState(9)) && frameCounter - stateEnterTime >= 1000) {
            resetSession();
        } else if (matchesKey(keyCode, 131091) && !canSave) {
            handleLeftPress();
        } else if (matchesKey(keyCode, 131093) && !canSave) {
            handleRightPress();
        } else if (matchesKey(keyCode, 131095)) {
            handleUpPress();
        } else if (matchesKey(keyCode, 131097)) {
            handleDownPress();
        } else if (matchesKey(keyCode, 131099)) {
            handleFirePress();
        } else if (matchesKey(keyCode, 44)) {
            processInput(true);
        } else if (matchesKey(keyCode, 85)) {
            releaseKey();
        } else if (matchesKey(keyCode, 92)) {
            handleAction();
        } else if (matchesKey(keyCode, 98)) {
            toggleMode();
        } else if (matchesKey(keyCode, 131101)) {
            processInput(false);
        } else if (matchesKey(keyCode, 131103)) {
            processInput(true);
        }
        mixEnd = frameCounter + 100;
    }

    private static void resetRepeatDelay() {
        mixStart = 100;
    }

    // Repeats held direction keys, speeding up the repeat while they stay held.
    private static void repeatHeldKeys() {
        if (frameCounter - mixEnd > mixStart) {
            boolean moved = false;
            int repeats = 1;
            if (pointerX > 100) {
                repeats = pointerX / 100;
                if (repeats <= 0) {
                    repeats = 1;
                } else if (repeats > 10) {
                    repeats = 10;
                }
            }
            for (int repeat = 0; repeat < repeats; repeat++) {
                if (isKeyDown(131091) && (!canSave || !gameOverFlag)) {
                    handleLeftPress();
                    moved = true;
                } else if (isKeyDown(131093) && (!canSave || !gameOverFlag)) {
                    handleRightPress();
                    moved = true;
                } else if (isKeyDown(131095)) {
                    handleUpPress();
                    moved = true;
                } else if (isKeyDown(131097)) {
                    handleDownPress();
                    moved = true;
                }
            }
            if (moved) {
                mixEnd = frameCounter;
                if (mixStart > 50) {
                    mixStart -= 12;
                }
            }
        }
    }

    private static boolean updateFrame() {
        if (!isAnimating) {
            repeatHeldKeys();
            clearStateChanged();
            clearHud();
            if (canSave) {
                updateShopTimer();
            }
            int state = getGameState();
            int nextState = getNextState();
            boolean transitionDone = updateTransition();
            if (transitionDone) {
                if (nextState != 0 && state != nextState) {
                    switch (state) {
                        case 1:
                            updateTimers();
                            break;
                        case 2:
                            switch (nextState) {
                                case 4:
                                    pauseGame();
                                    break;
                                case 5:
                                    showVictory();
                                    break;
                                case 6:
                                    showRoundStart();
                                    break;
                                case 7:
                                    showStatusBanner();
                                    break;
                                case 9:
                                    showDefeat();
                                    break;
                            }
                            break;
                        case 4:
                            resumeGame();
                            break;
                        case 5:
                            nextWave();
                            break;
                        case 6:
                            hideRoundStart();
                            break;
                        case 7:
                            showResults();
                            break;
                        case 9:
                            switch (nextState) {
                                case 8:
                                    showRoundBanner();
                                    break;
                                case 10:
                                    showSummary();
                                    break;
                            }
                            break;
                    }
                    advanceState();
                }
            }
            if (updateExitStep()) {
                switch (getGameState()) {
                    case 1:
                        checkPendingSwitch();
                        break;
                    case 2:
                        handleDialogResult();
                        break;
                    case 3:
                        animateScroll();
                        break;
                    case 4:
                        updateSelection();
                        break;
                    case 5:
                        pauseBriefly();
                        break;
                    case 6:
                        checkPendingRestart();
                        break;
                    case 7:
                        updateResultsScreen();
                        break;
                    case 9:
                        updateAfterDelay();
                        break;
                    case 10:
                        updateWaitTimer();
                        break;
                }
            }
            updateTimers2();
            firstFrame = true;
            return true;
        }
        return false;
    }

    private static void drawFrame() {
        if (activeIndex != -1) {
            return;
        }

        updateBoard();

        if (isIdle()) {
            switch (getGameState()) {
                case 1:
                    showAchievementNotice();
                    break;
                case 5:
                    showStatusNotice();
                    break;
                case 6:
                    showIntroNotice();
                    break;
                case 7:
                    showHelpNotice();
                    break;
                case 9:
                    showLateNotice();
                    break;
            }
        }

        if (canSave) {
            needsRedraw2 = true;
        }
        if (pendingMessage != -1) {
            needsRedraw2 = true;
        }
        drawHud2();
        if (canSave) {
            drawGameFrame();
        }
        needsRedraw2 = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(Scene owner) {
        super(false);
        scene = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
