/* A small program for the Lumora VM: draws, answers keys and a timer, takes data from the server, plays a sound. */
extern int table[];
int setHandlers(int table, int vector);
int timer(int handler, int delay);
int flush(void);
int drawImage(int image, int x, int y, int anchor);
int drawString(const char *s, int x, int y, int anchor);
int fillRect(int x, int y, int w, int h);
int setColor(int rgb);
int imageInfo(int resource);
int ninePatchInfo(int resource);
int animationInfo(int resource);
int ninePatchFrame(int patch, int x, int y, int w, int h, int filled);
int drawText(int font, const char *s, int x, int y, int anchor);
int mediaInfo(int resource, int type);
int play(int player, int on);
int sprintf(int, int, char *dst, const char *format, ...);

static int x, key, data, frame, font, picture, sound;
static char line[40];

static void draw(void) {
    setColor(0x203040);
    fillRect(0, 0, 176, 208);
    ninePatchFrame(frame, 8, 8, 160, 60, 1);
    drawText(font, "LUMORA VM", 88, 20, 1 | 16);
    drawImage(picture, x, 80, 16 | 4);
    setColor(0xffffff);
    sprintf(0, 0, line, "key %d, data %d", &key, &data);
    drawString(line, 8, 120, 16 | 4);
    flush();
}

static void onTimer(void) {
    x = (x + 4) % 160;
    draw();
    timer((int) onTimer, 200);
}

static void onKey(void) {
    key = table[7];
    play(sound, 1);
    draw();
}

static void onData(void) {
    data = table[7];
    draw();
}

void main(void) {
    setHandlers(0, 0);
    table[1] = (int) onKey;
    table[2] = (int) onData;
    table[73] = (int) draw;
    frame = ninePatchInfo(1);
    font = animationInfo(2);
    picture = imageInfo(3);
    sound = mediaInfo(4, 1);
    draw();
    timer((int) onTimer, 200);
}
