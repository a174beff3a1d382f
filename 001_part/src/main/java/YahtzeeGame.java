/*
 * Plays a single-player round of a five-dice scoring game with fourteen score categories, driven
 * by local mouse and button events. A button bar offers Start and a roll button, while RegionList
 * maps clicks to the five dice (regions 0 to 4) and to the fourteen table cells (regions 10 to
 * 23). actionPerformed rolls the dice and advances phase. onMouseMove either marks dice for a
 * reroll or scores a category through computeCategoryScore and checkUpperBonus. After each change,
 * updateButtons re-enables buttons from the shared phase, dice and markedCount fields. When every
 * category is filled, the total is logged and passed to sendIdentity.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class YahtzeeGame extends GamePanel implements ActionListener {
    ButtonBar buttons=new ButtonBar(this);
    RegionList grid=new RegionList();

    Image background;

    int dice[]=new int[5];
    /**
     * Indexes 0 to 5 are the upper counts, 6 is the bonus and 7 to 13 are the rest, in the order
     * of cNames. -1 marks a category not yet scored; paintContent and onMouseMove both rely on
     * that.
     */
    int categories[]=new int[14];
    final String cNames[]={"1er", "2er", "3er", "4er",
                           "5er", "6er", "Bonus", "Drilling",
                           "Vierling", "FullHouse", "kl. Strasse", "gr. Strasse",
                           "5 gleiche", "Chance"};
    /* change: markierte Würfel, die neu gewürfelt werden
      markedCount: Anzahl markierter Würfel
      phase: Spiel-Abschnitt 0=nicht läuft, 1 = läuft, 2=erzwingen, dass was gepunktet wird
      rollCount: Anzahl Würfe in dieser Runde
      totalScore: Aktuelle Punktzahl */
    int markedCount;
    boolean change[]=new boolean[5];
    int phase;
    int rollCount;
    int totalScore;

    /**
     * Only the load started with key 1006 sets background; any other key just repaints. Until
     * background is set, paintContent shows a loading notice.
     */
    public synchronized void setImages(Image images[], int key) {
        if (key==1006)
        {
            background=images[0];
            this.repaint();
        } else
            this.repaint();
    }

    private void resetTurn() {
        // Zurücksetzen aller "Spielfelder"
        for (int i=0; i<5; i++) {
            dice[i]=0;
            change[i]=false;
        }
        for (int i=0; i<14; i++) {
            categories[i]=-1;
        }
        markedCount=0;
        phase=0;
        rollCount=0;
        totalScore=0;
    }

    public int getDefaultValue() {
        resetTurn();

        // Hintergrund muss geladen werden
        startLoadingWithPrefix("muehle/", new String[]{"holz.jpg"}, 1, 1006);
        // Button id 1 is the roll button and id 2 is Start; actionPerformed tells them apart by
        // these ids.
        buttons.addItem(1, "Würfeln", 400, 55, 120, 21);
        buttons.addItem(2, "Start", 20, 290, 60, 21);

        updateButtons();

        // Grid-Regionen anlegen (Dice-Wuerfel und Game-Categories)
        layoutCells();

        return 0;
    }

    public synchronized void onExit() {
        onIdle();
    }

    public synchronized void onEnter() {    }

    public void endLife2() {    }

    public void onIdle() {    }

    /**
     * Zeichnet einen Würfel mit der Augenzahl number (0 = leer).
     */
    public void drawDie(Graphics tmpg, int number, int x, int y, boolean selected) {
        // A selected die, one marked for rerolling, gets two grey double rings around its 30-pixel
        // face.
        if (selected) {
            tmpg.setColor(new Color(220, 220, 220));
            tmpg.drawRoundRect(x-7, y-7, 44, 44, 13, 13);
            tmpg.drawRoundRect(x-6, y-6, 42, 42, 13, 13);
            tmpg.setColor(new Color(170, 170, 170));
            tmpg.drawRoundRect(x-7-1, y-7-1, 44+2, 44+2, 13, 13);
            tmpg.drawRoundRect(x-7+2, y-7+2, 44-4, 44-4, 13, 13);
        }
        // Würfelfläche (weiß)
        tmpg.setColor(Color.white);
        tmpg.fillRoundRect(x, y, 30, 30, 13, 13);
        tmpg.setColor(Color.black);
        tmpg.drawRoundRect(x, y, 30, 30, 13, 13);
        // Punkte zeichnen...
        tmpg.setColor(Color.black);
        // Pips are drawn by value: 1, 3 and 5 share the centre pip, 2 and 4 share a diagonal pair,
        // and any other nonzero value falls through to six pips. 0 leaves a blank face, as before
        // the first roll.
        if ((number==1) || (number==3) || (number==5)) {
            // Mittelpunkt
            tmpg.fillOval(x+15-3, y+15-3, 6, 6);
            if ((number==3) || (number==5)) {
                tmpg.fillOval(x+7-3, y+7-2, 6, 6);
                tmpg.fillOval(x+7+15-2, y+7+15-2, 6, 6);
                if (number==5) {
                    tmpg.fillOval(x+7-3, y+7+15-2, 6, 6);
                    tmpg.fillOval(x+7+15-2, y+7-2, 6, 6);
                }
            }
        } else if ((number==2) || (number==4)) {
            tmpg.fillOval(x+7-1, y+7-1, 6, 6);
            tmpg.fillOval(x+7+15-3, y+7+15-3, 6, 6);
            if (number==4) {
                tmpg.fillOval(x+7+15-3, y+7-1, 6, 6);
                tmpg.fillOval(x+7-1, y+7+15-3, 6, 6);
            }
        } else // 6 Augen
        if (number!=0) {
            // zwei Spalten mit je drei Punkten
            tmpg.fillOval(x+7-1, y+20, 6, 6);
            tmpg.fillOval(x+7-1, y+4, 6, 6);
            tmpg.fillOval(x+7-1, y+12, 6, 6);

            tmpg.fillOval(x+7-3+15, y+20, 6, 6);
            tmpg.fillOval(x+7-3+15, y+4, 6, 6);
            tmpg.fillOval(x+7-3+15, y+12, 6, 6);
        }
    }

    private void updateButtons() {
        buttons.suspendEvents();
        // Both buttons are disabled first, so each is enabled only if a condition below holds. In
        // phase 2 none does, which forces a category click.
        for (int i=1; i<3; i++) {
            buttons.disable(i);
        }
        if (phase==0) {
            buttons.enable(2);
        }
        // dice[0] is 0 only before the first roll of a turn, because a roll fills every die with 1
        // to 6.
        if ((phase==1) && (dice[0]==0)) {
            buttons.setLabel(1, "Würfeln");
            buttons.enable(1);
        }
        // Once the dice show values, another roll is offered only while markedCount is nonzero.
        if ((phase==1) && (dice[0]!=0) && (markedCount!=0)) {
            buttons.setLabel(1, "Nochmal würfeln");
            buttons.enable(1);
        }
        buttons.resumeEvents();
    }


    public void layoutCells() {
        // Dice regions are 40 by 40 and 60 pixels apart. Table rows are 17 pixels high, with ids
        // 10 to 16 in the left column and 17 to 23 in the right, so id minus 10 gives the category
        // index.
        for (int i=0; i<5; i++)
            grid.addRegion(i, 45+i*60, 45, 40, 40);
        for (int i=0; i<7; i++) {
            grid.addRegion(i+10, 160, 161+i*17, 140, 17);
            grid.addRegion(i+17, 300, 161+i*17, 140, 17);
        }
    }

    public void paintContent(Graphics tmpg, Canvas main) {

        if (background==null) {
            // Images werden noch geladen, Hinweis anzeigen
            tmpg.setColor(Color.black);
            tmpg.fillRect(0, 0, 600, 320);
            tmpg.setColor(Color.white);
            tmpg.drawString("Spieldaten werden geladen, bitte etwas Geduld", 20, 20);
            return ;
        }
        tmpg.drawImage(background, 0, 0, main);
        for (int i=0; i<5; i++) {
            // Each die face is drawn 5 pixels right of its region origin, and change[i] shows it
            // as selected.
            drawDie(tmpg, dice[i], grid.getOrigin(i).x+5, grid.getOrigin(i).y, change[i]);
        }
        // Schreibe die Categories...

        // Rahmen um die Felder
        tmpg.setColor(Color.white);
        // The white table spans y 136 to 280: a 25-pixel band for the total, then seven 17-pixel
        // rows starting at 161.
        tmpg.fillRect(160, 136, 280, 144);
        tmpg.setColor(Color.black);
        tmpg.drawRect(160, 136, 280, 144);
        // horizontale Trennlinien
        for (int i=161; i<(161+17*7); i+=17) {
            tmpg.drawLine(160, i, 440, i);
        }
        // vertikale Trennlinien
        tmpg.drawLine(300, 161, 300, 280);
        tmpg.drawLine(270, 161, 270, 280);
        tmpg.drawLine(410, 161, 410, 280);

        for (int i=0; i<7; i++) {
            // Kategorie der linken Spalte
            drawCenteredShadowedText(tmpg, cNames[i], 215, 161+i*17+13,
                                     1, 1, Color.white, Color.black);
            // Punkte der linken Spalte
            if (categories[i]!=-1)
                drawCenteredShadowedText(tmpg, categories[i]+"", 285, 161+i*17+13,
                                         1, 1, Color.white, Color.black);
            // rechte Spalte
            drawCenteredShadowedText(tmpg, cNames[i+7], 355, 161+i*17+13,
                                     1, 1, Color.white, Color.black);
            // Punkte der rechten Spalte
            if (categories[i+7]!=-1)
                drawCenteredShadowedText(tmpg, categories[i+7]+"", 425, 161+i*17+13,
                                         1, 1, Color.white, Color.black);
        }

        // Gesamtpunktzahl
        drawCenteredShadowedText(tmpg, "Punkte: "+totalScore, 300, 154,
                                 1, 1, Color.white, Color.black);

        buttons.paint(tmpg);
    }

    public void actionPerformed(ActionEvent ae) {
        if (ae==null) {
            // Null-Event, nur neu zeichnen
            this.repaint();
            return ;
        }
        // Start also clears every category and the total, so it begins a whole new game.
        if (ae.getID()==2) {
            // Start
            resetTurn();
            phase=1;
        } else if (ae.getID()==1) {
            // wuerfeln
            rollCount++;
            // The third roll moves phase from 1 to 2. After that updateButtons offers no roll, and
            // only a category click can continue.
            if (rollCount==3) phase++;

            for (int i=0; i<5; i++) {
                // Dice still at 0 (the first roll of a turn) are always rolled; on later rolls
                // only marked dice are. round(random*35) yields 0 to 35, and %6+1 maps that to 1
                // to 6; for example, 17 gives 5 and then 6.
                if (change[i] || (dice[i]==0)) {
                    dice[i]=((int)Math.round(Math.random()*35))%6+1;
                }
                change[i]=false;
            }
            markedCount=0;
        }
        this.updateButtons();
        this.repaint();
    }

    public void onMouseMove(int x, int y, int code) {
        int targetField;
        // A press on a button takes the whole click; its action arrives later through
        // actionPerformed.
        if (buttons.press(x, y)) return ;

        targetField=grid.regionAt(x, y);
        if (targetField==-1) return ;
        // Dice can be marked only in phase 1 and only once they show a value. markedCount follows
        // each toggle so that updateButtons can offer a reroll.
        if ((targetField<5) && (phase==1)) {
            if (dice[targetField]>0) {
                change[targetField]=!change[targetField];
                if (change[targetField]) markedCount++;
                else markedCount--;
            }
            updateButtons();
            this.repaint();
            return ;
        }
        // Scoring is allowed in phase 2, or in phase 1 after at least one roll this turn.
        if (!((phase==2) || ((phase==1) && (rollCount>0)))) return ;

        targetField-=10;
        // Category 6 (the bonus) is computed automatically and cannot be clicked, nor can a die
        // (below 0 here) once the third roll forces a score.
        if ((targetField<0) || (targetField==6)) return ;
        // A category that already holds a score (not -1) cannot be scored again.
        if (categories[targetField]!=-1) return ;
        categories[targetField]=computeCategoryScore(targetField);
        totalScore+=categories[targetField];
        // The bonus check must come after categories is updated, so that it sees the newly scored
        // upper value.
        checkUpperBonus(targetField);

        for (int i=0; i<5; i++) {
            dice[i]=0;
            change[i]=false;
            markedCount=0;
            rollCount=0;
        }
        // Neue Runde
        phase=1;
        // Prüfen, ob alle Kategorien schon vergeben wurden
        int ctr;

        // Counts the leading scored categories. ctr reaches 14 only when none is -1, and that
        // includes the bonus, which checkUpperBonus sets.
        for (ctr=0; (ctr<14) && (categories[ctr]!=-1); ctr++);
        if (ctr==14) {
            phase=0;
            logMessage("* Glückwunsch. Du hast "+totalScore+" Punkte erreicht!\n");
            sendIdentity(totalScore);
        }
        this.updateButtons();
        this.repaint();
    }

    /**
     * Once all six upper categories hold a score, sets the bonus: 35 points, also added to the
     * total, when their sum reaches 63, otherwise 0. For example, three of each value gives
     * 3+6+9+12+15+18 = 63 and earns the bonus. For any other category it does nothing.
     */
    private void checkUpperBonus(int category) {
        if (category < 6) {
            int scoredCount = 0;
            int sum = 0;
            for (int i = 0; i < 6; i++) {
                if (categories[i] > -1) {
                    scoredCount++;
                    sum += categories[(i)];
                }
            }
            if (scoredCount == 6) {
                if (sum >= 63) {
                    categories[6] = 35;
                    totalScore += 35;
                } else {
                    categories[6] = 0;
                }
            }
        }
    }

    /**
     * Scores the current dice for one category index without changing them; an index that matches
     * no branch gives 0. An upper category adds up the dice showing category+1: category 2 with
     * dice 3,3,5,3,1 gives 9.
     */
    private int computeCategoryScore(int category) {
        int i;
        int j;
        int score=0;
        if (category < 6) {
            for (i = 0; i < 5; i++) {
                if (dice[i]-1 == category) {
                    score = (score+category+1);
                }
            }
        }
        if (category==7 || category==8) {
            // Drilling bzw. Vierling: ab jeder Startposition die gleichen Augenzahlen zählen
            i = 0;
            // For each start i, counts the equal dice from i onward. The loop stops at i = 3 for
            // Drilling and i = 2 for Vierling, or as soon as three are found. With dice 2,5,5,1,5,
            // Drilling counts 1 at i=0 and 3 at i=1, then returns the sum 18.
            while (true) {
                int sameCount = 0;
                for (j = i; j < 5; j++) {
                    if (dice[j] == dice[i]) sameCount++;
                }
                i++;
                // sameCount >= 3 ends the search early. For Vierling the count is then checked against
                // 4.
                if (i >= 3 - (category - 7) || sameCount >= 3) {
                    // zu wenige gleiche: keine Punkte, sonst Summe aller Würfel
                    if (sameCount < 3 + (category - 7)) return 0;
                    for (j = 0; j < 5; j++) {
                        score += dice[j];
                    }
                    break;
                }
            }
        }
        // Full House
        if (category==9) {
            // Once sorted, a full house has equal outer pairs and a middle die matching one of
            // them: 2,2,2,6,6 gives 25. Five equal dice also pass this test.
            int[] sorted=sortedDice();
            if (sorted[0] == sorted[1] && sorted[3] == sorted[4]) {
        	if ((sorted[2] == sorted[1]) || (sorted[2] == sorted[3])) return(25);
        	else return(0);
            }
            else return 0;
        }
        // kleine Strasse
        if (category==10) {
    	    int[] sorted=sortedDice();
    	    // Walks the sorted dice and counts breaks in the run from sorted[0]; a repeated value
    	    // also counts as a break. With one break the straight is accepted, so 1,2,3,4,6 gives
    	    // 30. After a second break, the dice from index 1 on must rise in steps of one:
    	    // 1,3,4,5,6 passes and 1,2,2,3,5 fails.
    	    boolean secondGap = false;
    	    int noGapYet = 1, expected = sorted[0] + 1;
    	    for (i = 1; i < sorted.length; i++) {
    		if ((sorted[i] == expected)) expected++;
    		else {
    		    if (noGapYet == 0) {
    			secondGap = true;
    		    }
    		    noGapYet = 0;
    		}
    	    }
    	    if (secondGap) {
    		// mehr als eine Lücke: prüfen, ob die Würfel ab dem zweiten eine Folge bilden
    		for (i = 2; i < sorted.length; i++) {
    		    if (!(sorted[i] == ((i - 1) + sorted[1]))) return 0;
    		}
    	    }
        	return(30);
        }
        // große Strasse
        if (category==11) {
    	    int[] sorted = sortedDice();
    	    for (i=1; i < sorted.length; i++)
    	    {
    	    // jeder Würfel muss genau um i größer sein als der erste
    		if (!(sorted[i] == (sorted[0]+i))) return 0;
    	    }
            return(40);
        }
        // 5 gleiche
        if (category==12) {
            for (i=1; i<dice.length; i++)
            {
                if (dice[i]!=dice[0]) return 0;
            }
            return 50;
        }
        // Chance
        if (category==13) {
            for (i=0; i<dice.length; i++)
            {
                score=(score+dice[i]);
            }
        }
        return score;
    }
    private int[] sortedDice()
    {
	int tmpdice[] = new int[5];
	// Sorts a copy, so the order of dice, as drawn and as read by the Drilling and Vierling count,
	// stays as rolled.
	System.arraycopy(dice, 0, tmpdice, 0, dice.length);
	//Mit BubbleSort sortieren
	for (int j = 0; j < 4; j++) {
	    for (int i = 0; i < 4-j; i++) {
		if (tmpdice[i] > tmpdice[i+1]) {
		    //Vertausche die Zahlen
		    int tmpzahl = tmpdice[i+1];
		    tmpdice[i+1] = tmpdice[i];
		    tmpdice[i] = tmpzahl;
		}
	    }
	}
	return tmpdice;
    }

    public void onMouseUp(int x, int y, int code) {
        // Releases the pressed button; a release outside any button has no effect.
        if (buttons.release(x, y)) return ;
    }

    public int getPreferredHeight() {
        return 600;
    }

    public int getPreferredWidth() {
        return 320;
    }
}
