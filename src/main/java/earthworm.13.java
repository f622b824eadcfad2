import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
    private static int[][] animFrames;
    private static int[][][] units;
    private static int elapsedMinutes;
    private static int elapsedSeconds;
    public static int[][] counters;
    private static int[] playerState;
    private static int currentSide;
    public static int gameMode;
    private static int[] ballFlight;
    public static int keyState;
    public static int currentState;
    private static boolean statusFlag = false;
    public static byte[][] angleTable;
    public static int errorCode;

    private static Image goalImage;
    private static byte[] frameData;

    private static Image glyphImage;
    private static byte[] cellSizes;

    private static Image titleImage;

    private static Image ballImage;

    private static Image keeperImage;

    private static int counter;

    private static Image background;

    private static byte[]   titleData;
    private static byte[]   frameIndex;
    private static short[]  goalPos;
    private static byte[]   animStates;
    private static int      nameOffsetX;
    private static int      secondOffsetX;
    private static int      cellHeight   = 70;
    private static int      cellWidth    = 37;
    private static int      cellHeight2  = 176 - cellHeight - 4;
    private static int      cellWidth2   = 208 - cellWidth - 2 - 10;
    private static int[]    clipSize;
    private static byte[]   ballMetrics;
    private static int      scrollX      = 0;
    private static int      scrollY      = 0;
    private static int[][]  cameraScale;
    private static int[][]  headBack  = new int[0][];
    private static int[][]  headFront = new int[0][];
    private static int[][]  anchorPoints  = new int[0][];
    private static int[][]  legBack   = new int[0][];
    private static int[][]  legFront  = new int[0][];
    private static int[][]  bodyFront = new int[0][];
    private static int[]    bodyBox   = new int[0];
    private static int[]    headBox   = new int[0];
    private static int[][]  handTable     = new int[0][];
    private static int[][]  arcSpecs    = new int[0][];
    private static int[][]  centerPoints;
    private static int[]    dotRect       = new int[0];
    public  static int      pitchIndex;
    private static int[][]  colors    = new int[0][];
    private static int[][]  overlayLayout;
    private static int[][]  playerScreenPositions;
    private static int[]    ballScreenPos;
    private static int      particleFrame;
    private static Image[][][] playerImages;
    private static byte[][] playerMeshData;
    private static byte[]   dataBytes;
    private static int[][]  entityPos;
    private static int[][]  drawList;
    private static byte[]   buffer;
    private static short[]  markerPos;
    private static short[]  fieldTable;
    private static int      recordIndex;

    private static byte[]  flagBytes;

    private static int counter2;
    private static int longTimer;

    private static int frameCounter;
    private static boolean gameOver = false;
    private static int cameraTurn = 0;

    private static void loadStage(int stage) {
        try {
            switch (stage) {

                case 0: {
                    titleData    = whiteNapedCrane.loadBytes("",                     44);
                    titleImage   = Image.createImage(whiteNapedCrane.loadBytes("",191),0,191);
                    goalImage  = Image.createImage(whiteNapedCrane.loadBytes("/goal.png",1075),0,1075);
                    frameData = whiteNapedCrane.loadBytes("/goal.bin", 66);
                    cellSizes = whiteNapedCrane.loadBytes("/penalties.bin",12);
                    glyphImage=Image.createImage(whiteNapedCrane.loadBytes("/penalties.png", 177), 0, 177);
                    int tl=longNeckedTortoise.convertValue(longNeckedTortoise.textBuffer,0,13,16);

                    // charMap holds (character, frame) pairs
                    frameIndex = new byte[tl];
                    for (int i=0;i<tl;i++){
                        int ci=0;
                        while(ci<charMap.length&&charMap[ci]!=longNeckedTortoise.textBuffer[i]) ci+=2;
                        if(ci<charMap.length) frameIndex[i]=(byte)charMap[ci+1];
                    }

                    goalPos = new short[tl*4]; animStates=new byte[tl];
                    short xc=88;

                    // centre the glyph row horizontally
                    for(int i=0;i<animStates.length;i++)
                        xc-=(int)frameData[frameIndex[i]*6+0]/2;
                    for(int i=0;i<animStates.length;i++){
                        goalPos[i*4+1]=(short)(104-(frameData[1]<<1));
                        goalPos[i*4+3]=(short)(104-(frameData[1]<<1));
                        goalPos[i*4+0]=(short)xc; goalPos[i*4+2]=(short)xc;
                        xc+=(short)frameData[frameIndex[i]*6+0]; animStates[i]=0;
                    }
                    animStates[0]=1;

                    cellHeight=70;
                    cellWidth=37;
                    cellHeight2=176-cellHeight-4;
                    cellWidth2=208-cellWidth-2-10;
                    nameOffsetX=-176;
                    secondOffsetX=-nameOffsetX;

                    clipSize=new int[2];
                    clipSize[0]=176;
                    clipSize[1]=176;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            errorCode = 1;
        }
    }

    // Clear unused built assets
    private static void clearResources() {
        titleData= null; titleImage = null;
        goalImage = null; frameData= null;
        glyphImage = null; cellSizes= null;
        goalPos = null; animStates=null;
        clipSize=null;
    }

    private static void paintScene(Graphics graphics) {
        int[] o = new int[2];

        // append a 4-short draw record to the ring buffer
        if (gameOver && currentState != 7) {
            fieldTable[recordIndex + 0] = -32768;
            fieldTable[recordIndex + 1] = (short) scrollX;
            fieldTable[recordIndex + 2] = (short) scrollY;
            fieldTable[recordIndex + 3] = (short) (elapsedMinutes << 8 | elapsedSeconds & 0xff);
            recordIndex = (recordIndex + 4) % 1800;
        }

        redrawScrolled(scrollX, scrollY, graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(colors[pitchIndex][0]);
        drawPolyline(graphics, headBack, scrollX, scrollY);
        drawPolyline(graphics, headFront, scrollX, scrollY);
        if (counter < 2) {
            graphics.drawArc(arcSpecs[counter][0] + headBox[0] - scrollX, arcSpecs[counter][1] + headBox[1] - scrollY, headBox[2], headBox[3], arcSpecs[counter][2], arcSpecs[counter][3]);
        }
        graphics.setColor(colors[pitchIndex][1]);
        drawPolyline(graphics, anchorPoints, scrollX, scrollY);
        drawPolyline(graphics, bodyFront, scrollX, scrollY);
        graphics.drawArc(handTable[1][0] + bodyBox[0] - scrollX, handTable[1][1] + bodyBox[1] - scrollY, bodyBox[2], bodyBox[3], handTable[1][2], handTable[1][3]);
        graphics.fillArc(centerPoints[1][0] - dotRect[0] - scrollX, centerPoints[1][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        if ((counter & 1) != 0) {
            drawPolyline(graphics, legFront, scrollX, scrollY);
            graphics.drawArc(handTable[2][0] + bodyBox[0] - scrollX, handTable[2][1] + bodyBox[1] - scrollY, bodyBox[2], bodyBox[3], handTable[2][2], handTable[2][3]);
            graphics.fillArc(centerPoints[2][0] - dotRect[0] - scrollX, centerPoints[2][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        } else {
            drawPolyline(graphics, legBack, scrollX, scrollY);
            graphics.drawArc(handTable[0][0] + bodyBox[0] - scrollX, handTable[0][1] + bodyBox[1] - scrollY, bodyBox[2], bodyBox[3], handTable[0][2], handTable[0][3]);
            graphics.fillArc(centerPoints[0][0] - dotRect[0] - scrollX, centerPoints[0][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        }
        if (counter >= 2) {
            graphics.drawArc(arcSpecs[counter][0] + headBox[0] - scrollX, arcSpecs[counter][1] + headBox[1] - scrollY, headBox[2], headBox[3], arcSpecs[counter][2], arcSpecs[counter][3]);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((keyState == 2048 || keyState == 65536 || keyState==33554432) && (counters[currentSide][0] == 1)) {
            o = projectToScreen(ballFlight[0], ballFlight[1], ballFlight[2]);
            o[0] -= scrollX;
            o[1] -= scrollY;
            if (ballFlight[2] > 0) {
                graphics.setClip(o[0] - ballMetrics[18] / 2, o[1] - ballMetrics[19] / 2, ballMetrics[18], ballMetrics[19]);
                graphics.drawImage(ballImage, o[0] - ballMetrics[18] / 2 - ballMetrics[20], o[1] - ballMetrics[19] / 2 - ballMetrics[21], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(o[0] - ballMetrics[12] / 2, o[1] - ballMetrics[13] / 2, ballMetrics[12], ballMetrics[13]);
                graphics.drawImage(ballImage, o[0] - ballMetrics[12] / 2 - ballMetrics[14], o[1] - ballMetrics[13] / 2 - ballMetrics[15], Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] < 0) {
                continue;
            }
            o = entityPos[drawList[buffer[i]][3]];
            if (drawList[buffer[i]][0] == 100) {
                int[] bi = units[drawList[buffer[i]][1]][drawList[buffer[i]][2]];
                graphics.setClip(0, 0, 176, 208);
                int iS = computeFrame(bi);
                int iBase = 1;
                if (bi[23] == 28 || bi[23] == 0) {
                    iBase = iS - animFrames[28][0];
                }

                int yOff = 0;
                yOff = (o[1] + ((((bi[2] >> 8 >> 4) * (cameraScale[2][1] >> 4)) >> 16)));
                graphics.setClip(o[0] - dataBytes[iBase * 6 + 0] / 2, yOff - dataBytes[iBase * 6 + 1] / 2, dataBytes[iBase * 6 + 0], dataBytes[iBase * 6 + 1]);
                graphics.drawImage(keeperImage, o[0] - dataBytes[iBase * 6 + 2] - dataBytes[iBase * 6 + 0] / 2, yOff - dataBytes[iBase * 6 + 3] - dataBytes[iBase * 6 + 1] / 2, Graphics.TOP | Graphics.LEFT);

                if (gameOver && currentState != 7 && drawList[buffer[i]][2] == 0) {
                    fieldTable[recordIndex + 0] = (short) (0x6f00 | iBase & 0xff);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) yOff;
                    fieldTable[recordIndex + 3] = (short) iS;
                    recordIndex = (recordIndex + 4) % 1800;
                }

                // packed colour selection for the player's sprite parts
                int sc2 = (drawList[buffer[i]][1] & 1) << 4;
                sc2 |= (bi[47] & 1) << 2 | (bi[47] >> 1) & 3;
                if (pitchIndex == 4 || pitchIndex == 3 || pitchIndex == 0) {
                    sc2 |= 8;
                }
                drawPlayer(graphics, o[0], o[1], iS, sc2);

                if (gameOver && currentState != 7) {
                    if (drawList[buffer[i]][2] == 0) {
                        fieldTable[recordIndex + 0] = (short) (0x6e00 | sc2 & 0xff);
                    } else {
                        fieldTable[recordIndex + 0] = (short) (0x6400 | sc2 & 0xff);
                    }
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    fieldTable[recordIndex + 3] = (short) iS;
                    recordIndex = (recordIndex + 4) % 1800;
                }
            } else if (drawList[buffer[i]][0] == 101) {
                graphics.setClip(0, 0, 176, 208);
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    int facing = 0;
                    facing = angleTable[playerState[18] & 1][playerState[18] >> 1] << 1 | (playerState[18] & 1);
                    fieldTable[recordIndex + 3] = (short) facing;
                    recordIndex = (recordIndex + 4) % 1800;
                }
                graphics.setClip(o[0] - 2 - dataBytes[3 * 128] / 2, o[1] + 1, dataBytes[3 * 128], dataBytes[3 * 128 + 1]);
                graphics.drawImage(keeperImage, o[0] - 2 - dataBytes[3 * 128 + 2] - dataBytes[3 * 128] / 2, o[1] + 1 - dataBytes[3 * 128 + 3], 0);
                o = projectToScreen(playerState[0], playerState[1], playerState[2]);
                o[0] -= scrollX;
                o[1] -= scrollY;
                o[0] -= 2;
                o[1] -= 2;
                graphics.setClip(o[0], o[1], 5, 5);
                int iD = ((playerState[17] >> 2) & 3) + 4 * longTimer;
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    fieldTable[recordIndex + 3] = (short) iD;
                    recordIndex = (recordIndex + 4) % 1800;
                }
                // 5x5 frames stacked vertically in two columns of 16
                o[0] -= (iD * 5 > 80 ? 5 : 0);
                o[1] -= (iD * 5 > 80 ? iD * 5 - 80 : iD * 5);
                graphics.drawImage(background, o[0], o[1], Graphics.TOP | Graphics.LEFT);
            } else if (drawList[buffer[i]][0] == 103 ||
                    drawList[buffer[i]][0] == 104 ||
                    drawList[buffer[i]][0] == 105) {
                markerPos[(drawList[buffer[i]][0] - 103) * 2 + 0] = (short) o[0];
                markerPos[(drawList[buffer[i]][0] - 103) * 2 + 1] = (short) o[1];
            } else if (drawList[buffer[i]][0] >= 106 && drawList[buffer[i]][0] <= 109) {

                int iT = drawList[buffer[i]][0] - 106;
                drawTileGroup(graphics, iT);
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) (0);
                    fieldTable[recordIndex + 2] = (short) (0);
                    fieldTable[recordIndex + 3] = (short) (0);
                    recordIndex = (recordIndex + 4) % 1800;
                }
            }
        }
        if ((keyState == 2048 || keyState == 65536 || keyState==33554432) && (counters[currentSide][0] == 1) && ballFlight[2] > 0) {
            if (ballFlight[1] > 80 * 64 * 1024) {
                o = projectToScreen(ballFlight[0], ballFlight[1], ballFlight[2]);
                o[0] -= scrollX;
                o[1] -= scrollY;
                graphics.setClip(o[0] - ballMetrics[18] / 2, o[1] - ballMetrics[19] / 2, ballMetrics[18], ballMetrics[19]);
                graphics.drawImage(ballImage, o[0] - ballMetrics[18] / 2 - ballMetrics[20], o[1] - ballMetrics[19] / 2 - ballMetrics[21], Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        drawShadowFrame(graphics);
        drawParticles(graphics, scrollX, scrollY);

        drawStatusLines(graphics);
        if (gameMode != 5) {
            int tn = -1;
            if (keyState == 0x800 || keyState == 0x400) {
                tn = 2;
            } else if ((keyState == 0x10000 || keyState == 0x20000) || (gameMode == 4)) {
                if (ballFlight[2] > 0) {
                    tn = 6;
                } else {
                    tn = 8;
                }
            } else if (keyState == 0x2000) {
                tn = 1;
            } else if (keyState == 0x80000) {
                tn = 1;
            } else if (keyState == 0x100) {
                tn = 0;
            } else if (keyState == 1 || keyState == 2) {
                tn = 3;
            } else if (keyState == 8 || keyState == 0x10) {
                tn = 4;
            } else if (gameMode == 2) {
                tn = 5;
            } else if (keyState == 0x8000000) {
                tn = 7;
            }
            if (counters[currentSide][0] == 0) {
                tn = -1;
            }

            if (tn != -1) {
                char[] chars = longNeckedTortoise.textBuffer;
                longNeckedTortoise.convertValue(chars, 0, 10, tn);
                drawLabelText(graphics, chars, 198, 44, true, 0);
            }
        }

        for (int i = 0; i < 3; i++) {
            o[0] = markerPos[i * 2 + 0];
            o[1] = markerPos[i * 2 + 1];
            if (o[0] == -999 && o[1] == -999) {
                continue;
            }
            drawSlotLabel(graphics, i, o);
        }
        if (currentState != 7) {
            drawEventOverlay(graphics);
        }

        if (currentState != 7 && gameMode == 5) {
            drawTimerBar(graphics);
        }


        if (currentState != 7 && currentState != 13) {
            drawScoreBoard(graphics);
        }
    }

    // Particle overlay for pitch styles 0, 4 (falling streaks) and 3 (drifting dots)
    private static void drawParticles(Graphics g,int x,int y){

        int i=0;
        if (pitchIndex==4 || pitchIndex==0)
        {
            g.setColor(0xA8C8A8);
            g.setStrokeStyle(Graphics.DOTTED);
            for(i=0;i<10;i++){
                g.setClip(0,0,176,overlayLayout[i][1]-y);
                g.clipRect(0,overlayLayout[i][2]-overlayLayout[i][3],176,overlayLayout[i][3]);
                g.drawLine(overlayLayout[i][0]-x,0,overlayLayout[i][0]-88-x,208);
                overlayLayout[i][2]+=50;
                if (overlayLayout[i][2]+overlayLayout[i][3]>=overlayLayout[i][1]){
                    // where the streak meets its ground line
                    playerScreenPositions[0][0]=overlayLayout[i][0]-x;playerScreenPositions[0][1]=0;
                    playerScreenPositions[1][0]=overlayLayout[i][0]-88-x;playerScreenPositions[1][1]=208;
                    playerScreenPositions[2][0]=0;playerScreenPositions[2][1]=overlayLayout[i][1]-y;
                    playerScreenPositions[3][0]=176;playerScreenPositions[3][1]=overlayLayout[i][1]-y;
                    whiteNapedCrane.intersectLines(playerScreenPositions, ballScreenPos);
                    g.setClip(0,0,176,208);
                    g.drawRect(ballScreenPos[0]-1,ballScreenPos[1]-1,3,3);
                }
                if(overlayLayout[i][2]-overlayLayout[i][3]>=overlayLayout[i][1]){
                    overlayLayout[i][0]=x+(176*(whiteNapedCrane.nextRandom()&0xff)>>7);
                    overlayLayout[i][1]=y+(208*(whiteNapedCrane.nextRandom()&0xff)>>8);
                    overlayLayout[i][2]=0;
                    overlayLayout[i][3]=20+(176*(whiteNapedCrane.nextRandom()&0xff)>>10);
                }
            }
            g.setStrokeStyle(Graphics.SOLID);
        }else if(pitchIndex==3){
            g.setColor(0xFFFFFF);
            g.setStrokeStyle(Graphics.DOTTED);
            for(i=0;i<40;i++){
                g.setClip(0,0,176,208);
                g.drawRect(overlayLayout[i][0]-x-1,overlayLayout[i][2]-1-y,2,2);

                if(overlayLayout[i][2]>=overlayLayout[i][1]){
                    if(--overlayLayout[i][3]<=0){
                        overlayLayout[i][0]=176*(whiteNapedCrane.nextRandom()&0xff)-127>>5;
                        overlayLayout[i][1]=208*(whiteNapedCrane.nextRandom()&0xff)-127>>7;
                        overlayLayout[i][2]=0;overlayLayout[i][3]=10;}
                }else{
                    switch((particleFrame+i)%10){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            overlayLayout[i][2]+=2;overlayLayout[i][0]+=2;  break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            overlayLayout[i][0]-=2;overlayLayout[i][2]+=2;
                        default:
                            break;
                    }
                }
            }
            particleFrame=(particleFrame+1)%10;
            g.setStrokeStyle(Graphics.SOLID);
        }
    }//drawParticles()

    private static void drawPlayer(Graphics g, int xx, int yy, int id, int col)
    {
        int mask = 0;
        int body = 4 + 3 * id;
        xx -= 16;
        yy -= 40;

        for (int sw = 0; sw < 4; sw++) {
            mask = (((playerMeshData[sw][body + 1 + 1]) & 0xff) << 8) | ((playerMeshData[sw][body + 1 + 0]) & 0xff);
            for (int i = 0; i < (playerMeshData[sw][body + 0]); i++) {
                int cc = col;
                int c3;
                if (sw == 0) {
                    c3 = col >> 4;
                } else {
                    if (sw == 1) {
                        if (((col >> 3) & 1) == 1) {
                            c3 = col >> 4;
                        } else {
                            c3 = (col >> 2) & 1;
                        }
                    } else if (sw == 2) {
                        c3 = (col >> 2) & 1;
                    } else {
                        c3 = col & 3;
                    }
                }
                int xx2 = xx + (int) ((playerMeshData[sw][mask + 5]) & 0xff);
                int yy2 = yy + (int) ((playerMeshData[sw][mask + 6]) & 0xff);
                int w = (int) ((playerMeshData[sw][mask + 3]) & 0xff);
                int h = (int) ((playerMeshData[sw][mask + 4]) & 0xff);
                g.setClip(0, 0, 176, 208);
                int xs = (int) ((playerMeshData[sw][mask + 1]) & 0xff);
                int ys = (int) ((playerMeshData[sw][mask + 2]) & 0xff);
                g.drawRegion(playerImages[c3][sw][playerMeshData[sw][mask + 0]], xs, ys, w, h, 0, xx2, yy2, 0);
                mask += 7;
            }
        }
    }// drawPlayer

    // Rewrites the palette bytes of a PNG from packed RGB colours, shading each
    // colour into several entries, then updates the chunk CRC and decodes it.
    public static Image buildImage(byte[] imgData, int len, int[] tmpPng) {

        int tmpBgIdx = 0;
        int hdrIdx = 3;
        int imgOff = (((imgData[33]&0xff)<<24)|
                ((imgData[34]&0xff)<<16)|
                ((imgData[35]&0xff)<<8)|
                ((imgData[36]&0xff)));
        int repeats = 3;
        for (int group=0;group<10;group++) {
            if (group==6) {repeats=6;}else if (group==8) {repeats=2;}else
            if (group==7) {repeats=1;}else {repeats=3;}
            for (int td=0;td<repeats;td++) {
                if(group!=7&&group!=8){
                    for (int i=0;i<3;i++) {
                        int shift = (2-i) * 8;
                        int ch = (tmpPng[tmpBgIdx] >> shift) & 0xff;
                        if(repeats==6){
                            if(ch>80){
                                ch-=25*td;
                            }else{
                                ch-=15*td;}}
                        else {ch -=(50 - 10*td)*td;}
                        if (ch < 0) {ch = 0;}
                        if (hdrIdx < imgOff) { imgData[41+hdrIdx + i] = (byte)(ch & 0xff);}
                    }
                    hdrIdx+=3;}else{hdrIdx+=3;}
            }
            tmpBgIdx++;
        }
        int ci = crc32(imgData, 41, 41+imgOff);
        imgData[41+imgOff+0] = (byte) ((ci >> 24) & 0xff);
        imgData[41+imgOff+1] = (byte) ((ci >> 16) & 0xff);
        imgData[41+imgOff+2] = (byte) ((ci >> 8) & 0xff);
        imgData[41+imgOff+3] = (byte) ((ci >> 0) & 0xff);
        try{return Image.createImage(imgData, 0, len);} catch (Exception errObj) {return null;}
    }

    // CRC-32 from four bytes before n (the chunk type) up to n0
    private static int crc32(byte[] bArr, int n, int n0) {
        n -= 4;
        int length = n0 - n;
        int n2 = -1;

        for (int n1 = 0; n1 < length; n1++) {
            int n3 = (n2 ^ (byte) (bArr[n1 + n] & 0xff)) & 0xff;
            for (int n4 = 0; n4 < 8; n4++)
                if ( (n3 & 1) != 0 )
                    { n3 = -306674912 ^ n3 >>> 1; }
                else
                    { n3 >>>= 1; }
            n2 = n3 ^ n2 >>> 8;
        }

        return ~n2;
    }
    private static char[] charMap={};
}
