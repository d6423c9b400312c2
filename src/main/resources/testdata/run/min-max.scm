; min and max of a non-empty list, returned together as a pair
(define (min-max lst)
  (if (null? (cdr lst))
      (cons (car lst) (car lst))
      (let ((rest (min-max (cdr lst))) (x (car lst)))
        (cons (if (< x (car rest)) x (car rest))
              (if (> x (cdr rest)) x (cdr rest))))))
(min-max '(3 1 4 1 5 9 2 6))
(min-max '(7))
