/*
 * A falling-ball merge game is simulated and drawn on a custom View. A touch aims and releases
 * tiered balls into a board. A Choreographer frame loop runs fixed 1/120 s physics steps: gravity,
 * wall and pair collisions, merging of touching equal-tier balls, friction and particles. It then
 * checks win and loss and redraws. bind must supply world and level before layout, because
 * onSizeChanged builds radii, sprites and backgrounds only when both are set. Attaching resumes
 * the loop and detaching pauses it and frees the bitmaps. finish stops the loop and reports the
 * result to the listener once per game.
 */
package com.renvanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * 游戏画布：在 Choreographer 驱动的独立 View 中绘制，内部做最多 4 次固定步长补偿。
 */
final class GameView extends View implements Choreographer.FrameCallback {
  /**
   * Receives the game result from finish; the finished flag means it fires at most once until
   * resetGame clears it.
   */
  interface Listener {
    void onFinished(boolean won, int score);
  }

  private static final int MAX_BALLS = 120;
  private static final int MAX_PARTICLES = 128;
  /**
   * Caps physics steps per frame at 4, so one frame simulates at most 4/120 s.
   */
  private static final int MAX_STEPS = 4;
  private static final float STEP = 1f / 120f;
  /**
   * Gravity in dp per second squared; the constructor scales it by density into pixels.
   */
  private static final float GRAVITY_DP = 1900f;
  /**
   * Restitution used in the pair impulse; near zero, so balls barely bounce off each other.
   */
  private static final float BALL_BOUNCE = 0.04f;
  /**
   * Fraction of speed kept, reversed, when a ball hits a side wall or the floor.
   */
  private static final float WALL_BOUNCE = 0.10f;
  /**
   * Ball diameter per tier as a fraction of board width; on a 1000 px board tier 0 gets radius 50
   * px and the last tier 159 px. Tiers up to Level.MAX_TIER index this and the eight-slot arrays
   * below.
   */
  private static final float[] DIAMETER_RATIO = new float[] {
      0.100f, 0.118f, 0.140f, 0.166f, 0.196f, 0.232f, 0.272f, 0.318f
  };

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  private final RectF board = new RectF();
  private final RectF dst = new RectF();
  private final RectF pill = new RectF();
  /**
   * Preallocated ball pool; the active flag marks slots in use, and obtain hands out the first
   * free one.
   */
  private final Ball[] balls = new Ball[MAX_BALLS];
  /**
   * Per-tier collision radius, drawn half-size and sprite, all filled in onSizeChanged from the
   * board width.
   */
  private final float[] radius = new float[8];
  private final float[] spriteHalf = new float[8];
  private final Bitmap[] sprites = new Bitmap[8];

  /**
   * Particles are stored as parallel arrays; only the first particleCount entries are live.
   */
  private final float[] pX = new float[MAX_PARTICLES];
  private final float[] pY = new float[MAX_PARTICLES];
  private final float[] pVX = new float[MAX_PARTICLES];
  private final float[] pVY = new float[MAX_PARTICLES];
  private final float[] pLife = new float[MAX_PARTICLES];
  private final float[] pMaxLife = new float[MAX_PARTICLES];
  private final float[] pR = new float[MAX_PARTICLES];
  private final int[] pColor = new int[MAX_PARTICLES];

  private final Palette palette;
  private final float density;
  private final float gravity;
  /**
   * Shared dash pattern for the danger line and the aim guide.
   */
  private final DashPathEffect guideDash;
  private final Random random = new Random();

  private Level level;
  private World world;
  private Listener listener;
  private Bitmap background;
  private Bitmap gameBg;
  private Drawable hudChipFrame;
  private Drawable boardFrame;
  /**
   * Time of the previous frame; zero means none yet, so the next frame measures a zero delta.
   */
  private long frameNanos;
  /**
   * Elapsed time not yet simulated, consumed in STEP-sized chunks by doFrame.
   */
  private float accumulator;
  private float hudHeight;
  private float dangerY;
  /**
   * Seconds that a settled ball has stayed above dangerY; the game is lost once it passes 1.6.
   */
  private float dangerTimer;
  /**
   * Seconds that all balls have been slow after the last drop; it counts only when no drops
   * remain.
   */
  private float settleTimer;
  private float dropCooldown;
  private float winTimer;
  private float hintTimer;
  /**
   * Horizontal aim in view pixels; -1 means no aim, and drawAim falls back to the board centre.
   */
  private float aimX = -1f;
  private int score;
  private int dropsLeft;
  private int currentTier;
  private int nextTier;
  private int targetTier;
  private int maxSpawnTier;
  private int particleCount;
  private boolean running;
  private boolean attached;
  private boolean finished;
  private boolean pendingWin;
  /**
   * HUD strings are cached and rebuilt by updateTexts only when score, drops or target change.
   */
  private String scoreText = "";
  private String dropText = "";
  private String targetText = "";

  GameView(Context context) {
    super(context);
    palette = Palette.get(context);
    density = context.getResources().getDisplayMetrics().density;
    gravity = GRAVITY_DP * density;
    guideDash = new DashPathEffect(new float[] {dp(6f), dp(7f)}, 0f);
    // All balls are allocated once here and reused through the active flag.
    for (int i = 0; i < balls.length; i++) balls[i] = new Ball();
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    ThemeArt art = ThemeArt.get(context);
    hudChipFrame = ThemeArt.fresh(art.chip());
    boardFrame = ThemeArt.fresh(art.banner());
    setClickable(true);
  }

  void bind(World world, Level level) {
    // Both fields must be set before resetGame, which reads level and world.
    this.world = world;
    this.level = level;
    resetGame();
  }

  void setListener(Listener listener) {
    this.listener = listener;
  }

  void restart() {
    // resetGame clears finished, which lets resume restart a loop that finish had stopped.
    resetGame();
    resume();
  }

  void pause() {
    running = false;
    Choreographer.getInstance().removeFrameCallback(this);
  }

  void resume() {
    // The guards keep a second frame callback from being posted and keep the loop off while
    // detached or after the game ends.
    if (finished || !attached || running) return;
    running = true;
    // Zeroing the frame time keeps the time spent paused from being simulated as one large delta.
    frameNanos = 0L;
    Choreographer.getInstance().postFrameCallback(this);
  }

  private void resetGame() {
    for (int i = 0; i < balls.length; i++) balls[i].active = false;
    particleCount = 0;
    score = 0;
    dropsLeft = level.drops;
    targetTier = level.targetTier;
    // maxSpawnTier is assigned before the two randomTier calls that read it.
    maxSpawnTier = level.maxSpawnTier;
    currentTier = randomTier();
    nextTier = randomTier();
    aimX = -1f;
    dropCooldown = 0f;
    accumulator = 0f;
    dangerTimer = 0f;
    settleTimer = 0f;
    winTimer = 0f;
    hintTimer = 3.4f;
    finished = false;
    pendingWin = false;
    updateTexts();
    invalidate();
  }

  private int randomTier() {
    // Picks uniformly from 0 to maxSpawnTier inclusive; a maxSpawnTier of 2 gives nextInt(3).
    // Math.max keeps the bound positive, so a negative maxSpawnTier yields 0.
    return random.nextInt(Math.max(1, maxSpawnTier + 1));
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Without a world and level there are no sizes to derive; radii and sprites stay unset, so
    // onDraw and onTouchEvent do nothing until a later size change.
    if (w <= 0 || h <= 0 || world == null || level == null) return;
    hudHeight = dp(52f);
    // The top 52 dp hold the HUD; the board is inset 10 dp on each side and 12 dp at the bottom.
    board.set(dp(10f), hudHeight, w - dp(10f), h - dp(12f));
    float boardW = board.width();
    if (boardW <= 0f) return;
    for (int i = 0; i <= Level.MAX_TIER; i++) {
      radius[i] = boardW * DIAMETER_RATIO[i] * 0.5f;
      // The square a sprite is drawn into has this half-size, which differs from the collision
      // radius by the factor BallSprites.BODY.
      spriteHalf[i] = radius[i] / BallSprites.BODY;
      sprites[i] = BallSprites.sprite(
          getContext(), world, i, Math.round(radius[i] * 2f));
    }
    // A ball whose top stays above this line feeds dangerTimer in updateState.
    dangerY = board.top + dp(48f);
    // The old backdrop is recycled before a new one is loaded at the new board size.
    if (gameBg != null) { gameBg.recycle(); gameBg = null; }
    gameBg = Backdrops.load(getContext(), Backdrops.GAME,
        Math.round(board.width()), Math.round(board.height()));
    buildBackground();
  }

  /**
   * Bakes the static board background into one board-sized bitmap, so onDraw draws it with a
   * single call per frame.
   */
  private void buildBackground() {
    int bw = Math.round(board.width());
    int bh = Math.round(board.height());
    if (bw <= 0 || bh <= 0) return;
    if (background != null && !background.isRecycled()) background.recycle();
    background = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(background);
    Paint layer = new Paint(Paint.ANTI_ALIAS_FLAG);
    // With a loaded backdrop, only that image and a light dark veil are drawn; the procedural
    // decoration below is skipped.
    if (gameBg != null && !gameBg.isRecycled()) {
      canvas.drawBitmap(gameBg, 0, 0, null);
      // 半透明罩层
      layer.setColor(0x18000000);
      canvas.drawRect(0, 0, bw, bh, layer);
      return;
    }
    layer.setShader(new LinearGradient(0, 0, bw * 0.25f, bh,
        world.bgTop, world.bgBottom, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, bw, bh, layer);
    layer.setShader(null);

    // Seeded from the world id, so each rebuild for the same world places the same decorations.
    Random r = new Random(world.id + 20261127L);
    int accent = BallSprites.ballColor(getContext(), world, 1);
    int accent2 = BallSprites.ballColor(getContext(), world, 3);
    int accent3 = BallSprites.ballColor(getContext(), world, 5);
    int[] rainbow = new int[8];
    for (int i = 0; i <= Level.MAX_TIER; i++) rainbow[i] = BallSprites.ballColor(getContext(), world, i);
    if (world.planetStyle) {
      // 星云
      layer.setColor(Ui.alpha(accent, 26));
      canvas.drawCircle(bw * 0.18f, bh * 0.22f, bw * 0.42f, layer);
      layer.setColor(Ui.alpha(accent2, 18));
      canvas.drawCircle(bw * 0.88f, bh * 0.66f, bw * 0.50f, layer);
      // 白星
      for (int i = 0; i < 54; i++) {
        float x = r.nextFloat() * bw;
        float y = r.nextFloat() * bh;
        float s = dp(0.6f + r.nextFloat() * 1.4f);
        layer.setColor(Ui.alpha(0xFFFFFFFF, 26 + r.nextInt(90)));
        canvas.drawCircle(x, y, s, layer);
      }
      // 远处彩色亮点
      for (int i = 0; i < 5; i++) {
        float x = r.nextFloat() * bw;
        float y = r.nextFloat() * bh;
        float s = dp(2f + r.nextFloat() * 2f);
        layer.setColor(Ui.alpha(accent3, 150));
        canvas.drawCircle(x, y, s, layer);
      }
    } else {
      // 柔和云雾团
      for (int i = 0; i < 5; i++) {
        float x = r.nextFloat() * bw;
        float y = r.nextFloat() * bh;
        float s = bw * (0.10f + r.nextFloat() * 0.09f);
        layer.setColor(Ui.alpha(0xFFFFFFFF, 60));
        canvas.drawCircle(x, y, s, layer);
      }
      // 点点
      for (int i = 0; i < 16; i++) {
        float x = r.nextFloat() * bw;
        float y = r.nextFloat() * bh;
        float s = dp(1.6f + r.nextFloat() * 2.2f);
        layer.setColor(Ui.alpha(rainbow[r.nextInt(8)], 110));
        canvas.drawCircle(x, y, s, layer);
      }
    }
    // A faint rounded inset panel appears only in the procedural backgrounds, because the backdrop
    // branch returns earlier.
    layer.setColor(Ui.alpha(0xFFFFFFFF, 10));
    canvas.drawRoundRect(new RectF(dp(8f), dp(8f), bw - dp(8f), bh - dp(8f)),
        dp(22f), dp(22f), layer);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // resume refuses to start unless this flag is set.
    attached = true;
    // A reattach at the same size gets no onSizeChanged, so the board images freed at detach
    // are rebuilt here.
    if (background == null && board.width() > 0f) {
      gameBg = Backdrops.load(getContext(), Backdrops.GAME,
          Math.round(board.width()), Math.round(board.height()));
      buildBackground();
    }
    resume();
  }

  @Override protected void onDetachedFromWindow() {
    attached = false;
    // The frame loop stops before the bitmaps are recycled. They are rebuilt in onSizeChanged, or
    // in onAttachedToWindow when the size is unchanged.
    pause();
    if (background != null && !background.isRecycled()) {
      background.recycle();
      background = null;
    }
    if (gameBg != null && !gameBg.isRecycled()) {
      gameBg.recycle();
      gameBg = null;
    }
    super.onDetachedFromWindow();
  }

  /**
   * A fixed-step accumulator makes physics independent of display rate. A 16.7 ms frame runs two
   * steps. A frame longer than 0.08 s is clamped to 0.08 s, and then only four steps run.
   */
  @Override public void doFrame(long frameTimeNanos) {
    if (!running) return;
    if (frameNanos == 0L) frameNanos = frameTimeNanos;
    float delta = (frameTimeNanos - frameNanos) / 1_000_000_000f;
    frameNanos = frameTimeNanos;
    if (delta > 0.08f) delta = 0.08f;
    accumulator += delta;
    int steps = 0;
    while (accumulator >= STEP && steps < MAX_STEPS) {
      step(STEP);
      accumulator -= STEP;
      steps++;
    }
    // Once the step cap is hit, the leftover time is dropped instead of carried, so slow frames
    // slow the game rather than building a backlog.
    if (steps == MAX_STEPS) accumulator = 0f;
    invalidate();
    // step may call finish, which clears running; in that case no further frame is posted.
    if (running) Choreographer.getInstance().postFrameCallback(this);
  }

  private void step(float delta) {
    // After finish the world freezes, although doFrame may still be inside the current frame's
    // loop.
    if (finished) return;
    if (dropCooldown > 0f) dropCooldown -= delta;
    if (hintTimer > 0f) hintTimer -= delta;
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball b = balls[i];
      if (!b.active) continue;
      b.vy += gravity * delta;
      b.x += b.vx * delta;
      b.y += b.vy * delta;
      b.age += delta;
      // Clearing merged each step lets a ball merge again in later steps, but only once per step.
      b.merged = false;
    }
    // Three relaxation passes let corrections spread through stacked balls, which one pass would
    // leave overlapping.
    for (int pass = 0; pass < 3; pass++) {
      solveWalls();
      solvePairs();
    }
    mergePairs();
    applyFriction();
    updateParticles(delta);
    updateState(delta);
  }

  /**
   * Only the side walls and the floor are enforced; nothing stops a ball from rising above the
   * board top.
   */
  private void solveWalls() {
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball b = balls[i];
      if (!b.active) continue;
      if (b.x - b.r < board.left) {
        b.x = board.left + b.r;
        // Velocity is reflected only when the ball moves into the wall, so a ball already leaving
        // it keeps its speed.
        if (b.vx < 0f) b.vx = -b.vx * WALL_BOUNCE;
      } else if (b.x + b.r > board.right) {
        b.x = board.right - b.r;
        if (b.vx > 0f) b.vx = -b.vx * WALL_BOUNCE;
      }
      if (b.y + b.r > board.bottom) {
        b.y = board.bottom - b.r;
        if (b.vy > 0f) b.vy = -b.vy * WALL_BOUNCE;
      }
    }
  }

  /**
   * Mass is taken as radius squared. An overlap of 5 px between radii 10 and 20 gives masses 100
   * and 400, so the small ball moves 4 px and the large one 1 px.
   */
  private void solvePairs() {
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball a = balls[i];
      if (!a.active) continue;
      for (int j = i + 1; j < MAX_BALLS; j++) {
        Ball b = balls[j];
        if (!b.active) continue;
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float min = a.r + b.r;
        float distance2 = dx * dx + dy * dy;
        // Pairs that are apart are skipped, and so are pairs with almost coincident centres, which
        // have no usable normal and would divide by zero.
        if (distance2 >= min * min || distance2 < 0.0001f) continue;
        float distance = (float) Math.sqrt(distance2);
        float overlap = min - distance;
        float nx = dx / distance;
        float ny = dy / distance;
        float ma = a.r * a.r;
        float mb = b.r * b.r;
        float total = ma + mb;
        float moveA = overlap * (mb / total);
        float moveB = overlap * (ma / total);
        a.x -= nx * moveA;
        a.y -= ny * moveA;
        b.x += nx * moveB;
        b.y += ny * moveB;

        float relative = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
        // The impulse applies only when the balls approach along the normal; separating pairs get
        // position correction alone.
        if (relative < 0f) {
          float invMassSum = 1f / ma + 1f / mb;
          float impulse = -(1f + BALL_BOUNCE) * relative / invMassSum;
          a.vx -= impulse * nx / ma;
          a.vy -= impulse * ny / ma;
          b.vx += impulse * nx / mb;
          b.vy += impulse * ny / mb;

          float tx = -ny;
          float ty = nx;
          float tangent = (b.vx - a.vx) * tx + (b.vy - a.vy) * ty;
          // A partial tangential impulse, 16% of the one that would stop sliding, acts as contact
          // friction between balls.
          float tangentImpulse = -0.16f * tangent / invMassSum;
          a.vx -= tangentImpulse * tx / ma;
          a.vy -= tangentImpulse * ty / ma;
          b.vx += tangentImpulse * tx / mb;
          b.vy += tangentImpulse * ty / mb;
        }
      }
    }
  }

  /**
   * Equal-tier balls within 1.6 dp of touching merge into the lower-index ball at their midpoint.
   * Two top-tier balls both vanish for 5120 points. Lower tiers score 10 shifted left by the tier,
   * so tier 3 gives 80.
   */
  private void mergePairs() {
    float gap = dp(1.6f);
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball a = balls[i];
      if (!a.active || a.merged) continue;
      for (int j = i + 1; j < MAX_BALLS; j++) {
        Ball b = balls[j];
        if (!b.active || b.merged || b.tier != a.tier) continue;
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float limit = a.r + b.r + gap;
        if (dx * dx + dy * dy > limit * limit) continue;
        int oldTier = a.tier;
        float mergeX = (a.x + b.x) * 0.5f;
        float mergeY = (a.y + b.y) * 0.5f;
        b.active = false;
        if (oldTier >= Level.MAX_TIER) {
          a.active = false;
          score += 5120;
          spawnBurst(mergeX, mergeY, 20, BallSprites.ballColor(getContext(), world, oldTier));
          spawnBurst(mergeX, mergeY, 10, BallSprites.ballColor(getContext(), world, oldTier - 1));
        } else {
          int newTier = oldTier + 1;
          a.tier = newTier;
          a.r = radius[newTier];
          a.x = mergeX;
          a.y = mergeY;
          a.vx *= 0.20f;
          // The merged ball gets an upward kick of 70 dp/s; its age resets, which gives it the 0.8
          // s danger grace again.
          a.vy = -dp(70f);
          a.age = 0f;
          a.merged = true;
          score += 10 << oldTier;
          spawnBurst(mergeX, mergeY, 12, BallSprites.ballColor(getContext(), world, newTier));
          // Reaching the target starts a 0.8 s delay before the win, so the merge burst can play;
          // later merges do not restart it.
          if (newTier >= targetTier && !pendingWin) {
            pendingWin = true;
            winTimer = 0.80f;
          }
        }
        updateTexts();
        // The loop stops after one merge per ball a, so a ball merges at most once per step.
        break;
      }
    }
  }

  private void applyFriction() {
    float groundLimit = board.bottom - dp(1.5f);
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball b = balls[i];
      if (!b.active) continue;
      b.vy *= 0.9992f;
      // Each step keeps 96.5% of horizontal speed for balls within 1.5 dp of the floor; at 120
      // steps per second about 1.4% is left after one second.
      if (b.y + b.r >= groundLimit) b.vx *= 0.965f;
      else b.vx *= 0.9988f;
      // Horizontal speeds below 0.4 dp/s are snapped to zero, so resting balls stop drifting.
      if (Math.abs(b.vx) < density * 0.4f) b.vx = 0f;
    }
  }

  private void updateState(float delta) {
    // A pending win is checked first, and it also blocks both loss checks below.
    if (pendingWin) {
      winTimer -= delta;
      if (winTimer <= 0f) {
        finish(true);
        return;
      }
    }
    float moving = density * 60f;
    boolean overDanger = false;
    boolean settled = true;
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball b = balls[i];
      if (!b.active) continue;
      // Only balls older than 0.8 s that move slower than 60 dp/s on both axes count, so a ball
      // that is still falling never triggers a loss.
      if (b.y - b.r < dangerY && b.age > 0.8f && Math.abs(b.vy) < moving && Math.abs(b.vx) < moving) {
        overDanger = true;
      }
      if (Math.abs(b.vy) > moving || Math.abs(b.vx) > moving) settled = false;
    }
    // The timer grows by real time while any ball is over the line and drains 2.2 times as fast
    // otherwise.
    dangerTimer = overDanger ? dangerTimer + delta : Math.max(0f, dangerTimer - delta * 2.2f);
    settleTimer = dropsLeft > 0 ? 0f : (settled ? settleTimer + delta : 0f);
    if (!pendingWin && dangerTimer > 1.6f) {
      finish(false);
      return;
    }
    // With no drops left and every ball settled for 0.55 s, the game ends; it is won only if the
    // highest tier present reaches the target.
    if (!pendingWin && dropsLeft <= 0 && settleTimer > 0.55f) {
      finish(maxTierOnBoard() >= targetTier);
    }
  }

  private int maxTierOnBoard() {
    // Returns -1 on an empty board, which is below any tier index.
    int max = -1;
    for (int i = 0; i < MAX_BALLS; i++) {
      if (balls[i].active && balls[i].tier > max) max = balls[i].tier;
    }
    return max;
  }

  private void finish(boolean won) {
    // Repeated calls are ignored, so the listener gets a single result per game.
    if (finished) return;
    finished = true;
    running = false;
    Choreographer.getInstance().removeFrameCallback(this);
    invalidate();
    if (listener != null) listener.onFinished(won, score);
  }

  private void updateTexts() {
    scoreText = "分数 " + score;
    dropText = "剩余 " + dropsLeft;
    // The target label comes from world.ballNames indexed by targetTier.
    targetText = "目标 " + world.ballNames[targetTier];
  }

  private void spawnBurst(float x, float y, int count, int color) {
    // When the particle pool is full, the rest of the burst is dropped.
    for (int i = 0; i < count && particleCount < MAX_PARTICLES; i++) {
      int index = particleCount++;
      double angle = random.nextDouble() * Math.PI * 2.0;
      // Speed ranges from 90 to 330 dp/s in a random direction, with an extra 60 dp/s upward bias;
      // life ranges from 0.34 to 0.68 s.
      float speed = density * (90f + random.nextFloat() * 240f);
      pX[index] = x;
      pY[index] = y;
      pVX[index] = (float) Math.cos(angle) * speed;
      pVY[index] = (float) Math.sin(angle) * speed - dp(60f);
      pLife[index] = 0.34f + random.nextFloat() * 0.34f;
      pMaxLife[index] = pLife[index];
      pR[index] = density * (1.8f + random.nextFloat() * 3.2f);
      pColor[index] = color;
    }
  }

  private void updateParticles(float delta) {
    for (int i = 0; i < particleCount; ) {
      pLife[i] -= delta;
      if (pLife[i] <= 0f) {
        // A dead particle is replaced by the last live one, and i is not advanced, so the moved
        // particle is still aged and moved in this pass.
        particleCount--;
        pX[i] = pX[particleCount];
        pY[i] = pY[particleCount];
        pVX[i] = pVX[particleCount];
        pVY[i] = pVY[particleCount];
        pLife[i] = pLife[particleCount];
        pMaxLife[i] = pMaxLife[particleCount];
        pR[i] = pR[particleCount];
        pColor[i] = pColor[particleCount];
        continue;
      }
      // Particles fall at 55% of the ball gravity.
      pVY[i] += gravity * 0.55f * delta;
      pX[i] += pVX[i] * delta;
      pY[i] += pVY[i] * delta;
      i++;
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Every event is consumed. Input is ignored after the game ends, while a win is pending, and
    // before sprites exist.
    if (finished || pendingWin || sprites[0] == null) return true;
    float x = event.getX();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        aimX = x;
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        // The ball drops where the finger lifts, so a drag only aims.
        dropBall(x);
        break;
      case MotionEvent.ACTION_CANCEL:
        aimX = -1f;
        invalidate();
        break;
    }
    return true;
  }

  private void dropBall(float x) {
    // A cooldown of 0.16 s spaces drops apart; the drop count is spent only after a free ball slot
    // is found.
    if (dropsLeft <= 0 || dropCooldown > 0f) return;
    int tier = currentTier;
    float r = radius[tier];
    // The x position is clamped so the ball starts fully inside the side walls.
    float clampedX = Math.max(board.left + r, Math.min(board.right - r, x));
    Ball b = obtain();
    if (b == null) return;
    b.x = clampedX;
    // The spawn height matches the ghost ball drawn in drawAim.
    b.y = board.top + r + dp(2f);
    b.vx = 0f;
    b.vy = dp(30f);
    b.r = r;
    b.tier = tier;
    b.age = 0f;
    b.active = true;
    b.merged = false;
    dropsLeft--;
    currentTier = nextTier;
    nextTier = randomTier();
    dropCooldown = 0.16f;
    // settleTimer restarts so the end-of-drops check waits for this ball to settle.
    settleTimer = 0f;
    aimX = clampedX;
    updateTexts();
    invalidate();
  }

  private Ball obtain() {
    for (int i = 0; i < MAX_BALLS; i++) {
      if (!balls[i].active) return balls[i];
    }
    return null;
  }

  /**
   * Draw order sets layering: scene fill, board background, frame, danger line, balls, particles,
   * aim guide, then the HUD on top.
   */
  @Override protected void onDraw(Canvas canvas) {
    if (world == null || level == null || sprites[0] == null) return;
    int w = getWidth();
    int h = getHeight();
    paint.setColor(world.bgTop);
    canvas.drawRect(0, 0, w, h, paint);
    canvas.save();
    canvas.translate(board.left, board.top);
    if (background != null && !background.isRecycled()) canvas.drawBitmap(background, 0, 0, null);
    canvas.restore();
    boolean hasGameBg = gameBg != null && !gameBg.isRecycled();
    // The frame drawable is used only when no backdrop image loaded; otherwise a thin rounded
    // outline is drawn.
    if (boardFrame != null && !hasGameBg) {
      boardFrame.setBounds(Math.round(board.left), Math.round(board.top),
          Math.round(board.right), Math.round(board.bottom));
      boardFrame.draw(canvas);
    } else {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1.4f));
      paint.setColor(Ui.alpha(sceneInk(), 40));
      canvas.drawRoundRect(board, dp(22f), dp(22f), paint);
      paint.setStyle(Paint.Style.FILL);
    }

    drawDangerLine(canvas);
    drawBalls(canvas);
    drawParticles(canvas);
    drawAim(canvas);
    drawHud(canvas);
  }

  private void drawDangerLine(Canvas canvas) {
    // Alpha rises from 60 to 180 as dangerTimer nears the 1.6 s loss limit; at 0.8 s it is 120.
    int alpha = 60 + Math.round(Math.min(1f, dangerTimer / 1.6f) * 120f);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1.6f));
    paint.setPathEffect(guideDash);
    paint.setColor(Ui.alpha(dangerTimer > 0f ? palette.danger : sceneInk(), alpha));
    canvas.drawLine(board.left + dp(4f), dangerY, board.right - dp(4f), dangerY, paint);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
  }

  private void drawBalls(Canvas canvas) {
    for (int i = 0; i < MAX_BALLS; i++) {
      Ball b = balls[i];
      if (!b.active) continue;
      Bitmap sprite = sprites[b.tier];
      if (sprite == null) continue;
      float half = spriteHalf[b.tier];
      dst.set(b.x - half, b.y - half, b.x + half, b.y + half);
      canvas.drawBitmap(sprite, null, dst, bitmapPaint);
    }
  }

  private void drawParticles(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < particleCount; i++) {
      float life = pLife[i] / pMaxLife[i];
      paint.setColor(Ui.alpha(pColor[i], Math.round(235f * life)));
      canvas.drawCircle(pX[i], pY[i], pR[i] * (0.5f + life * 0.5f), paint);
    }
  }

  /**
   * Shows a dashed drop line and a translucent copy of the current ball at the exact spawn point
   * that dropBall would use.
   */
  private void drawAim(Canvas canvas) {
    if (finished || pendingWin || dropsLeft <= 0) return;
    float guideX = aimX >= 0f ? aimX : board.centerX();
    int tier = currentTier;
    float r = radius[tier];
    guideX = Math.max(board.left + r, Math.min(board.right - r, guideX));

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1.4f));
    paint.setPathEffect(guideDash);
    paint.setColor(Ui.alpha(sceneInk(), 70));
    canvas.drawLine(guideX, board.top + r * 0.4f, guideX, board.bottom, paint);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);

    Bitmap sprite = sprites[tier];
    if (sprite == null) return;
    float visibleHalf = spriteHalf[tier];
    float y = board.top + r + dp(2f);
    dst.set(guideX - visibleHalf, y - visibleHalf, guideX + visibleHalf, y + visibleHalf);
    // The shared bitmap paint is restored to full alpha after the ghost, because drawBalls reuses
    // it.
    bitmapPaint.setAlpha(140);
    canvas.drawBitmap(sprite, null, dst, bitmapPaint);
    bitmapPaint.setAlpha(255);
  }

  /**
   * Lays out the score pill on the left, the drops pill on the right, the target ball and name
   * near the centre, and the next-ball preview and fading hint on the board.
   */
  private void drawHud(Canvas canvas) {
    float pad = dp(6f);
    float h = dp(40f);
    float scoreW = dp(104f);
    float dropW = dp(92f);
    drawPill(canvas, board.left, pad, scoreW, h, Ui.alpha(palette.chip, 240),
        scoreText, palette.chipText, sp(13f));
    drawPill(canvas, board.right - dropW, pad, dropW, h, Ui.alpha(palette.panel, 235),
        dropText, palette.textMain, sp(13f));

    // 中央目标球体
    float mid = (board.left + board.right) * 0.5f;
    int spriteSize = Math.round(dp(26f));
    Bitmap targetSprite = BallSprites.sprite(getContext(), world, targetTier, spriteSize);
    // Same BODY ratio as spriteHalf, so HUD sprites show at the same proportion as board balls.
    float targetHalf = spriteSize / BallSprites.BODY * 0.5f;
    float targetCx = mid - dp(30f);
    float targetCy = pad + h * 0.5f;
    dst.set(targetCx - targetHalf, targetCy - targetHalf,
        targetCx + targetHalf, targetCy + targetHalf);
    canvas.drawBitmap(targetSprite, null, dst, bitmapPaint);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setTextSize(sp(12f));
    textPaint.setColor(Ui.alpha(sceneInk(), 235));
    textPaint.getFontMetrics(fontMetrics);
    // Subtracting half of ascent plus descent centres the text vertically on targetCy.
    float textBaseline = targetCy - (fontMetrics.ascent + fontMetrics.descent) * 0.5f;
    canvas.drawText(targetText, targetCx + targetHalf + dp(6f), textBaseline, textPaint);

    // 下一颗预览
    if (!finished && !pendingWin) {
      float previewSize = dp(22f);
      Bitmap nextSprite = BallSprites.sprite(getContext(), world, nextTier,
          Math.round(previewSize));
      float half = previewSize / BallSprites.BODY * 0.5f;
      float px = board.left + dp(28f);
      float py = board.top + dp(56f);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Ui.alpha(sceneInk(), 26));
      canvas.drawCircle(px, py, dp(25f), paint);
      dst.set(px - half, py - half, px + half, py + half);
      bitmapPaint.setAlpha(235);
      canvas.drawBitmap(nextSprite, null, dst, bitmapPaint);
      bitmapPaint.setAlpha(255);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(sp(9f));
      textPaint.setColor(Ui.alpha(sceneInk(), 220));
      canvas.drawText("下一个", px, py + dp(36f), textPaint);
    }

    if (hintTimer > 0f && !finished) {
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(sp(12f));
      // The hint stays at full alpha while more than 2 s remain and then fades out; at 1 s its
      // alpha is 110.
      textPaint.setColor(Ui.alpha(sceneInk(), Math.min(220, Math.round(hintTimer * 110f))));
      canvas.drawText("左右拖动瞄准，松手投放", board.centerX(), board.bottom - dp(18f), textPaint);
    }
  }

  /** 绘制药丸状 HUD：优先使用 chip 纹理，没有时回退为 roundRect */
  private void drawPill(Canvas canvas, float left, float top, float width, float height,
      int fillColor, String label, int textColor, float textSize) {
    // fillColor is used only when no chip drawable exists.
    pill.set(left, top, left + width, top + height);
    if (hudChipFrame != null) {
      hudChipFrame.setBounds(Math.round(left), Math.round(top),
          Math.round(left + width), Math.round(top + height));
      hudChipFrame.draw(canvas);
    } else {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fillColor);
      canvas.drawRoundRect(pill, height * 0.5f, height * 0.5f, paint);
    }
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(textSize);
    textPaint.setColor(textColor);
    textPaint.getFontMetrics(fontMetrics);
    float y = top + height * 0.5f - (fontMetrics.ascent + fontMetrics.descent) * 0.5f;
    canvas.drawText(label, left + width * 0.5f, y, textPaint);
  }

  private float dp(float value) { return value * density; }

  private float sp(float value) {
    // Text sizes use scaledDensity, so they follow the user's font scale, while dp ignores it.
    return value * getResources().getDisplayMetrics().scaledDensity;
  }

  /**
   * Planet-style worlds use white ink; others mix the main text colour with the world's bottom
   * background colour by a factor of 0.15.
   */
  private int sceneInk() {
    return world.planetStyle ? 0xFFFFFFFF
        : Ui.mix(palette.textMain, world.bgBottom, 0.15f);
  }

  /**
   * r is the collision radius in pixels, age is seconds since the ball's drop or last merge, and
   * merged marks a merge in the current step.
   */
  private static final class Ball {
    boolean active;
    boolean merged;
    float x;
    float y;
    float vx;
    float vy;
    float r;
    float age;
    int tier;
  }

}
